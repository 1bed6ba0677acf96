/*
 * Handles the crop dialog's outcome for one CropStarter, reaching the picker and image source
 * through it. A cancel or a null bitmap becomes onCancel on the UI thread. A cropped bitmap is
 * saved on a background thread into the picker's photoFile, which is created if needed, using the
 * format and quality from imageSource, and is then reported through ImageReadyTask on the UI
 * thread.
 */
package com.pelverix.android.ui.avatar;

import android.graphics.Bitmap;

import com.pelverix.android.open.ui.crop.NPDialogFragmentCropImage;
import com.pelverix.android.ui.common.ImageBlur;

import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Internal cropper result listener to handle
 * cropped bitmap.
 */
final class CropResultListener
	implements NPDialogFragmentCropImage.OnImageCroppedListener {
	
	final CropStarter cropTask;
	CropResultListener(CropStarter task) {
		this.cropTask = task;
	}
	
	@Override
	public void onCancel() {
		// just notify parent and that's it.
		final AvatarPicker<?> picker = cropTask.picker;
		if (picker.listener != null) {
			Task.call(new Callable<Void>() {
				@Override
				public Void call() {
					picker.listener.onCancel();
					return null;
				}
				
			}, Task.UI_THREAD_EXECUTOR);
		}
	}

	@Override
	public void onImageCropped(final Bitmap croppedBitmap) {
		// execute in background thread.
		// save the bitmap to the temp file and notify the client.
		Task.callInBackground(new Callable<Void>() {
			
			@Override
			public Void call() {
				final AvatarPicker<?> picker = cropTask.picker;
				if (croppedBitmap == null) {
					if (picker.listener != null) {
						Task.call(new Callable<Void>() {
							@Override
							public Void call() {
								picker.listener.onCancel();
								return null;
							}
							
						}, Task.UI_THREAD_EXECUTOR);
					}
					
				} else {
					// lets save it for now.
					if (picker.photoFile == null) {
						picker.photoFile = picker.createTempFile(
								picker.imageSource.getCompressFormat());
					}
					
					ImageBlur.saveBitmap(croppedBitmap,
							picker.imageSource.getCompressFormat(),
							picker.imageSource.quality,
							picker.photoFile); 
					
					// The listener is checked here because ImageReadyTask calls it without a null
					// check.
					if (picker.listener != null) {
						Task.call(
								new ImageReadyTask(picker, picker.photoFile, croppedBitmap, cropTask.source),
								Task.UI_THREAD_EXECUTOR);
					}
				}
	        	
	        	return null;
			}
			
		});
	}
}
