/*
 * Registers a synchronized event in a quick-play game with a bot. The tabler server registers the
 * bot along with the caller, so the event fires to the game, which then acknowledges it.
 */
package com.pelverix.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncEventTest {
	@Test
	public void registeredEventFiresWhenEveryPlayerReachedIt() throws Exception {
		final TablerRun t = new TablerRun();
		t.tabler.addBot(t.rival, 0, 30f);
		NextpeerActivity dashboard = t.start();
		try {
			assertTrue(t.quickPlay(dashboard));
			// 5 is the timeout in milliseconds, after which the server fires anyway.
			Nextpeer.registerToSynchronizedEvent("ready", 5);
			assertTrue(TablerRun.heard("onReceiveSynchronizedEvent ready"));
			assertTrue(GameRun.until(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() {
					return t.tabler.getHeard().contains("SyncEventAck " + Nextpeer.getCurrentPlayerDetails().playerId + " ready");
				}
			}));
		} finally {
			t.stop();
		}
	}
}
