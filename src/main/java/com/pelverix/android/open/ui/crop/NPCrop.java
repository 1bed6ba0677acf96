package com.pelverix.android.open.ui.crop;

import android.net.Uri;
import android.support.v4.app.FragmentManager;

/**
 * Starts cropping an image: shows an {@link NPDialogFragmentCropImage} for the image at the uri
 * and hands the result to the listener.
 */
public final class NPCrop {

	private final FragmentManager fragmentManager;
	private final Uri uri;
	private boolean square = false;

	public NPCrop(FragmentManager fragmentManager, Uri uri) {
		this.fragmentManager = fragmentManager;
		this.uri = uri;
	}

	/**
	 * Keeps the crop area square.
	 */
	public NPCrop asSquare() {
		this.square = true;
		return this;
	}

	public void start(NPDialogFragmentCropImage.OnImageCroppedListener listener) {
		NPDialogFragmentCropImage dialog = NPDialogFragmentCropImage.newInstance(uri, square);
		dialog.setOnImageCroppedListener(listener);
		dialog.show(fragmentManager, NPDialogFragmentCropImage.class.getSimpleName());
	}
}
