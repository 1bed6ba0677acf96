/*
 * Makes the game draw with a GLSurfaceView and asks the screenshot taker for a handler twice. It
 * checks that the missing GL path is logged to the server only once, while a view-based handler is
 * still handed out.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotPathTest {
	@Test
	public void aGlGameWithoutTheNativeLibraryReportsItOnceAndGetsViewScreenshots() throws Exception {
		final GameRun run = GameRun.start();
		try {
			// the game draws with GL; the GL path's native library can't be had
			((ViewGroup) run.game.get().findViewById(android.R.id.content)).addView(new GLSurfaceView(run.game.get()));
			final List<NextpeerScreenshotTaker.ScreenshotHandler> handlers = new CopyOnWriteArrayList<NextpeerScreenshotTaker.ScreenshotHandler>();
			for (int i = 1; i <= 2; i++) {
				Nextpeer.getScreenshotTaker().createHandler(run.game.get(), true, new NextpeerScreenshotTaker.ScreenshotCreateHandlerCallback() {
					@Override
					public void completed(NextpeerScreenshotTaker.ScreenshotHandler handler) {
						handlers.add(handler);
					}
				});
				final int created = i;
				// Each round waits until the i-th handler has arrived and the failure log request
				// has been made.
				assertTrue(GameRun.until(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return handlers.size() == created && run.server.getPaths().contains("log/failed-screenshot");
					}
				}));
			}
			// With the GL path unavailable, the second creation yields the view-based handler.
			assertEquals("ViewScreenshotHandler", handlers.get(1).getClass().getSimpleName());
			// The failure is logged on the first creation and not again on the second.
			assertEquals(1, Collections.frequency(run.server.getPaths(), "log/failed-screenshot"));
		} finally {
			run.stop();
		}
	}
}
