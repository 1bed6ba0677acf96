/*
 * Chooses and owns the current ScreenshotHandler: a GL handler when a GLSurfaceView is found and
 * the native library loads, otherwise a View-based one. The constructor starts extracting the
 * native library in the background. createHandler destroys the old handler at once and builds the
 * new one on a background task. A generation counter lets only the newest request install its
 * handler.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

import bolts.Task;

/**
 * The actual implementation of the NextpeerScreenshotTaker interface.
 */
public final class ScreenshotTaker implements NextpeerScreenshotTaker {
	volatile ScreenshotHandler handler;
	/**
	 * Incremented under the lock for each createHandler call. A background task whose number is no
	 * longer current lost the race to a newer request.
	 */
	private int generation;

	public ScreenshotTaker(final Context context) {
		handler = null;

		Task.callInBackground(new Callable<Void>() {
			@Override
			public final Void call() {
				NativeLibLoader.extractNativeLib(context);
				return null;
			}
		});
	}

	@Override
	public final void createHandler(final Context context, final boolean inGame,
			final ScreenshotCreateHandlerCallback callback) {
		final int gen;
		synchronized (this) {
			if (handler != null) {
				handler.destroy();
				handler = null;
			}
			gen = ++generation;
		}

		Task.callInBackground(new Callable<Void>() {
			@Override
			public final Void call() {
				// In-game requests try up to 5 times, with 4 sleeps adding about 800 ms; other
				// requests try once.
				GLSurfaceView glSurfaceView = findGLSurfaceView(context, inGame ? 5 : 1);
				ScreenshotHandler newHandler;
				
				// Without the GL path's native library (its failure is reported once) the View
				// path takes the screenshots.
				if(glSurfaceView == null || !NPGLScreenshotHandler.loadNativeLibrary(context)) {
					NPLog.i("No GLSurfaceView or no GL screenshot library, will fallback to native screenshot");
					newHandler = new ViewScreenshotHandler(context);
				} else {
					NPLog.i("Found GLSurfaceView, will use GL screenshot");
					newHandler = new GLRendererScreenshotHandler(context, glSurfaceView, inGame);
				}
				
				synchronized (ScreenshotTaker.this) {
					// A handler built for a superseded request is destroyed instead of installed,
					// so only the newest handler stays live.
					if (gen == generation) {
						handler = newHandler;
					} else {
						newHandler.destroy();
					}
				}
				
				if (callback != null)
				{
					callback.completed(newHandler);
				}
				return null;
			}
		});
	}

	/**
	 * Sleeps 200 ms between attempts but not after the last one. An interrupt ends the search
	 * early and returns null.
	 */
	static GLSurfaceView findGLSurfaceView(Context context, int limit) {
		View view;
		GLSurfaceView glSurfaceView;

		for(int i = 1; i <= limit; i++) {
			if((view = GLViewFinder.findWindowView(context.getApplicationContext())) != null) {
				if((glSurfaceView = GLViewFinder.findGLSurfaceView(view)) != null) {
					NPLog.d("found GL surface on attempt " + i);
					return glSurfaceView;
				}
			}

			if(i < limit) {
				try {
					Thread.sleep(200);
				} catch(InterruptedException e) {
					NPLog.e("interrupted while waiting for GL surface");
					break;
				}
			}
		}

		return null;
	}
}
