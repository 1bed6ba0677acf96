package com.pelverix.android.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelverix.android.open.NPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes image files at a reduced size and saves bitmaps to files.
 */
public final class ImageBlur {

	/**
	 * Decodes the file, subsampled by a power of two while both sides stay at least size pixels.
	 * @return the bitmap, or null when the file cannot be decoded
	 */
	public static Bitmap decodeScaled(File file, int size) {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}

		int sampleSize = 1;
		while (size > 0 && bounds.outWidth / (sampleSize * 2) >= size && bounds.outHeight / (sampleSize * 2) >= size) {
			sampleSize *= 2;
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Writes the bitmap to the file, synchronously.
	 * @param quality compression quality from 0 to 1
	 */
	public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, float quality, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, Math.round(quality * 100), out);
		} catch (IOException e) {
			NPLog.e("Failed to save bitmap to " + file + ": " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	private ImageBlur() {
	}
}
