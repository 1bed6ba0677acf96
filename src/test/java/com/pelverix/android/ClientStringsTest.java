/*
 * Checks that a client string served by the GameServer replaces the app's bundled text. The string
 * is set on the server before the run starts, and the dashboard's page title is then read back.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ClientStringsTest {
	@Test
	public void downloadedStringOverridesTheRawOne() throws Exception {
		GameServer server = new GameServer(8765);
		server.putClientString("np__string_service_tab_bar_challenges_button_key", "Matches");
		GameRun run = GameRun.start(server);
		try {
			ViewPager pager = (ViewPager) run.launch().findViewById(R.id.np__view_pager);
			// Page index 2 is the page whose title key was overridden, so it should read the
			// served value.
			assertEquals("Matches", pager.getAdapter().getPageTitle(2));
		} finally {
			run.stop();
		}
	}
}
