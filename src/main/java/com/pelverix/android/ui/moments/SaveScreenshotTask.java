/*
 * Background job that writes one captured bitmap to its ring-buffer file and then recycles it. It
 * uses the compress format and quality from the user's screenshot settings.
 * ScreenshotManager.takeScreenshot submits it through Task.callInBackground, and the result is
 * always null.
 */
package com.pelverix.android.ui.moments;

import android.graphics.Bitmap;

import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.ImageBlur;

import java.io.File;
import java.util.concurrent.Callable;

final class SaveScreenshotTask implements Callable<Object> {
   final ScreenshotManager manager;
   final Bitmap bitmap;
   final UserSettings.ScreenshotSettings settings;
   final File file;
   
   SaveScreenshotTask(ScreenshotManager manager, Bitmap bitmap, UserSettings.ScreenshotSettings settings, File file) {
      this.manager = manager;
      this.bitmap = bitmap;
      this.settings = settings;
      this.file = file;
   }
   
   @Override
   public final Object call() {
      ImageBlur.saveBitmap(bitmap, settings.getCompressFormat(), settings.quality, file);
      // Recycling frees the pixel memory once the file is written, so the bitmap must not be used
      // after this call.
      bitmap.recycle();
      return null;
   }
}
