package com.pelverix.example;

import android.app.Activity;
import android.os.Looper;

import com.pelverix.android.NextpeerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

/**
 * The start: runs the example game under Robolectric against the stand-in game server on this machine, presses
 * its button, and prints what the game is told and which dashboard tab shows.
 * Run it with: mvn -q test -Dtest=ExampleGameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameStart {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer(8765);
		server.start();
		try {
			ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
			game.get().findViewById(android.R.id.content).getRootView();
			((android.view.ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
			Activity dashboard = waitFor(NextpeerActivity.class, 15000);
			System.out.println("server served: " + server.getPaths());
			if (dashboard == null) {
				System.out.println("the dashboard did not open");
				return;
			}
			System.out.println("dashboard shows tab: " + ExampleGameStart.selectedTab(dashboard));
		} finally {
			server.stop();
		}
	}

	static <T extends Activity> T waitFor(Class<T> type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			android.content.Intent next = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return Robolectric.buildActivity(type, next).setup().get();
			}
			Thread.sleep(20);
		}
		return null;
	}

	static String selectedTab(Activity dashboard) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) dashboard.findViewById(com.pelverix.android.R.id.np__view_pager);
		return pager == null ? "none" : String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem()));
	}
}
