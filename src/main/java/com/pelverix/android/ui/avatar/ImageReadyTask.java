package com.pelverix.android.ui.avatar;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Internal task to execute when the image is ready.
 * it notifies {@link AvatarPicker.PickerListener#onImageReady(File, Bitmap, AvatarPicker.ImageSource)}.
 */
final class ImageReadyTask implements Callable {
	final AvatarPicker<?> picker;
	final File file;
	final Bitmap bitmap;
	final AvatarPicker.ImageSource source;
	
	ImageReadyTask(AvatarPicker<?> picker, File file,
			Bitmap bitmap, AvatarPicker.ImageSource source) {
		this.picker = picker;
		this.file = file;
		this.bitmap = bitmap;
		this.source = source;
	}
	
	@Override
	public Void call() {
		// There is no null check on the listener here; CropResultListener submits this task only
		// when a listener is set.
		picker.listener.onImageReady(file, bitmap, source);
		return null;
	}
}
