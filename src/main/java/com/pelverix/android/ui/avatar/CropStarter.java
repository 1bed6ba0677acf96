package com.pelverix.android.ui.avatar;

import android.net.Uri;

import com.pelverix.android.open.ui.crop.NPCrop;

import java.util.concurrent.Callable;

/**
 * Internal task that starts cropping the picked image.
 * it should be executed and not called directly.
 */
final class CropStarter implements Callable {
	/**
	 * CropResultListener reads picker and source back from this task when the crop returns.
	 */
	final AvatarPicker<?> picker;
	final AvatarPicker.ImageSource source;
	final Uri uri;
	
	CropStarter(AvatarPicker<?> picker,
			Uri uri, AvatarPicker.ImageSource source) {
		this.picker = picker;
		this.uri = uri;
		this.source = source;
	}
	
	@Override
	public Void call() {
		// Crop the selected image.
		NPCrop cropper = new NPCrop(picker.fragmentManager, uri);
		// asSquare makes the crop square; the result goes to CropResultListener, which saves it
		// into the picker's photoFile.
		cropper.asSquare().start(new CropResultListener(this));
		return null;
	}
}
