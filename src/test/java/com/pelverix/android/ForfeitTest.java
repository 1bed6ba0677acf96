/*
 * Checks that forfeiting a quick-play tournament ends it locally at once, that the tabler records
 * the player leaving, and that no tournament end is reported to the game.
 */
package com.pelverix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverix.android.callbacks.TournamentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForfeitTest {
	@Test
	public void forfeitLeavesTheRoom() throws Exception {
		final TablerRun t = new TablerRun();
		t.tabler.addBot(t.rival, 0, 30f);
		NextpeerActivity dashboard = t.start();
		try {
			assertTrue(t.quickPlay(dashboard));
			Nextpeer.reportForfeitForCurrentTournament();
			// This is asserted before any idling, so the forfeit call itself must clear the active
			// flag.
			assertFalse(TournamentService.getInstance().isTournamentActive());
			assertTrue(GameRun.until(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() {
					return t.tabler.getHeard().contains("Left " + Nextpeer.getCurrentPlayerDetails().playerId);
				}
			}));
			// The game's log must not contain onTournamentEnd, because a forfeit is not reported
			// as a finished tournament.
			assertFalse(com.pelverix.example.ExampleGameActivity.heard.contains("onTournamentEnd"));
		} finally {
			t.stop();
		}
	}
}
