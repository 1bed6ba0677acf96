/*
 * Checks ScreenshotManager's rules using a handler that returns a 2 by 2 bitmap at once. Regular
 * shots fill a ring of fixed capacity, and an encounter shot alone is listed in the paths. A
 * capacity of zero keeps no shot and clears the timer. A new tournament deletes the files, empties
 * the count and resets the capacity to 5.
 */
package com.pelverix.android.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pelverix.android.GameRun;
import com.pelverix.android.NextpeerScreenshotTaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MomentsRulesTest {
	@Test
	public void ringKeepsTheLastShotsEncountersWinNoCapacityTakesNoneAndANewTournamentClears() throws Exception {
		GameRun run = GameRun.start();
		try {
			run.launch();
			final ScreenshotManager moments = ScreenshotManager.getInstance();
			// The handler never reports itself busy and calls done before returning, so every
			// takeScreenshot gets a bitmap.
			moments.screenshotHandler = new NextpeerScreenshotTaker.ScreenshotHandler() {
				@Override
				public void takeScreenshot(ScreenshotCallback callback) {
					callback.done(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
				}

				@Override
				public boolean isTakingScreenshot() {
					return false;
				}

				@Override
				public void destroy() {
				}
			};
			moments.capacity = 2;
			for (int i = 0; i < 3; i++) {
				moments.takeScreenshot(false);
			}
			// three shots in a ring of two: slots 0, 1, 0; the next goes to slot 1
			assertEquals(2, moments.count);
			assertEquals(1, moments.insertIndex);
			moments.takeScreenshot(true);
			// The files may appear later, so the test polls until encounter slot 0 and regular
			// slot 1 both exist.
			final File encounter = moments.getScreenshotFile(0, true);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return encounter.exists() && moments.getScreenshotFile(1, false).exists();
				}
			}));
			// With an encounter shot stored, the paths list holds only that one file.
			assertEquals(Arrays.asList(encounter.getAbsolutePath()), Arrays.asList(moments.getScreenshotPaths().toArray()));

			moments.capacity = 0;
			moments.timer = new Timer();
			// With capacity 0, the encounter count stays at 1, so no shot is kept, and the timer
			// field is set to null.
			moments.takeScreenshot(true);
			assertNull(moments.timer);
			assertEquals(1, moments.countEncounter);

			// The start of tournament 1 wipes the stored moments and restores the default
			// capacity.
			new TournamentListener(moments).onTournamentStart(1);
			moments.stopTimer();
			assertFalse(encounter.exists());
			assertEquals(0, moments.getCount());
			assertEquals(5, moments.capacity);
		} finally {
			run.stop();
		}
	}
}
