/*
 * Contract for asynchronous screenshots: createHandler hands a ScreenshotHandler back through its
 * callback, the handler delivers each Bitmap to done(), and destroy releases it.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;

public interface NextpeerScreenshotTaker {
	
	public interface ScreenshotCreateHandlerCallback {
		
		public void completed(ScreenshotHandler handler);
	}

	public interface ScreenshotHandler {
		
		public interface ScreenshotCallback {
			public void done(Bitmap bitmap);
		}
		
		public boolean isTakingScreenshot();
		
		public void takeScreenshot(ScreenshotCallback callback);
		
		public void destroy();
	}
	
	public void createHandler(Context context, boolean hasGL, ScreenshotCreateHandlerCallback callback);
}
