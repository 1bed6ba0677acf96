/*
 * Starts the example game and checks that the SDK is initialized and its singleton services exist.
 * It then opens the dashboard while a second launch call is in progress, checking the requests
 * sent, the opening tab and the game's callbacks. Finally it presses back and checks that the
 * dashboard finishes with the return and disappear callbacks.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.match.MatchManager;
import com.pelverix.android.push.PushNotificationManager;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.strings.StringService;
import com.pelverix.android.ui.DisplayGate;
import com.pelverix.android.ui.common.BackgroundImage;
import com.pelverix.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchOpensChallengesAndBackReturnsToGame() throws Exception {
		GameRun run = GameRun.start();
		try {
			assertTrue(Nextpeer.isNextpeerInitialized());
			// Each service's getInstance must return an instance once initialization is done.
			for (Object service : new Object[] { StringService.getInstance(), DisplayGate.getInstance(), UserManager.getInstance(),
					TournamentService.getInstance(), MatchManager.getInstance(), BackgroundImage.getInstance(),
					PushNotificationManager.getInstance(), BuddyService.getInstance() }) {
				assertNotNull(service);
			}

			// the button's launch comes while this one is in progress and does nothing
			Nextpeer.launch();
			NextpeerActivity dashboard = run.launch();
			assertNotNull(dashboard);
			// The settings request goes out exactly once, so the extra launch added no second
			// fetch.
			assertEquals(1, Collections.frequency(run.server.getPaths(), "user/settings"));
			assertTrue(run.server.getPaths().containsAll(Arrays.asList("device/awake", "user/register", "log/launch-nextpeer")));
			// The dashboard opens on the pager's third page, index 2.
			assertEquals(2, ((ViewPager) dashboard.findViewById(R.id.np__view_pager)).getCurrentItem());
			assertEquals(Collections.singletonList("onNextpeerAppear"), ExampleGameActivity.heard);

			// Back finishes the dashboard, and the idle lets the callbacks reach the game, which
			// hears return-to-game before disappear.
			dashboard.onBackPressed();
			GameRun.idle(200);
			assertTrue(dashboard.isFinishing());
			assertEquals(Arrays.asList("onNextpeerAppear", "onNextpeerReturnToGame", "onNextpeerDisappear"), ExampleGameActivity.heard);
		} finally {
			run.stop();
		}
	}
}
