package com.pelverix.example;

import android.support.v4.view.ViewPager;

import com.pelverix.android.GameRun;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the example game under Robolectric against the stand-in game server on this machine,
 * presses its button, and prints what the game is told and which dashboard tab shows.
 * Run it with: mvn -q test -Dtest=ExampleGameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameStart {
	@Test
	public void start() throws Exception {
		GameRun run = GameRun.start();
		try {
			NextpeerActivity dashboard = run.launch();
			System.out.println("game server served: " + run.server.getPaths());
			ViewPager pager = dashboard == null ? null : (ViewPager) dashboard.findViewById(R.id.np__view_pager);
			System.out.println(pager == null ? "the dashboard did not open"
					: "dashboard shows tab: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		} finally {
			run.stop();
		}
	}
}
