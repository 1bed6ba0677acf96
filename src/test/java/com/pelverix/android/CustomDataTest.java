/*
 * Checks that custom data pushed during a quick-play tournament reaches the bot rival on both the
 * reliable and the unreliable channel, and that the bot's echo comes back to the game's listener.
 */
package com.pelverix.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDataTest {
	@Test
	public void customDataReachesTheOtherPlayerOverTcpAndUdp() throws Exception {
		TablerRun t = new TablerRun();
		t.tabler.addBot(t.rival, 0, 30f);
		NextpeerActivity dashboard = t.start();
		try {
			assertTrue(t.quickPlay(dashboard));
			// the bot sends back what it receives
			Nextpeer.pushDataToOtherPlayers("hello".getBytes());
			// heard reads the game's callback log for the echo, while the tabler's own log records
			// the transport used: tcp for the reliable push and udp for the unreliable one.
			assertTrue(TablerRun.heard("onReceiveTournamentCustomMessage " + t.rival + " hello"));
			assertTrue(t.tabler.getHeard().contains(t.rival + " got tcp hello"));
			Nextpeer.unreliablePushDataToOtherPlayers("hi".getBytes());
			assertTrue(TablerRun.heard("onReceiveUnreliableTournamentCustomMessage " + t.rival + " hi"));
			assertTrue(t.tabler.getHeard().contains(t.rival + " got udp hi"));
		} finally {
			t.stop();
		}
	}
}
