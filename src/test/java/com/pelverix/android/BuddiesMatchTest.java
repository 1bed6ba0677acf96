/*
 * Checks that playing again from a finished match's results starts a buddies match. A match in
 * tournament 11 between a rival and the signed-in user gets scores of 20 and 30 on the server,
 * plus a bot for the rival. Tapping it in the challenges list opens its results, and play again
 * must announce the start, create a match and connect.
 */
package com.pelverix.android;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelverix.android.ui.tournaments.ChallengesFragment;
import com.pelverix.android.ui.tournaments.StaticResultsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuddiesMatchTest {
	@Test
	public void challengeAgainMakesABuddiesMatchAndStartsIt() throws Exception {
		TablerRun t = new TablerRun();
		String me = t.server.addUser("Me", "me@example.org", "secret");
		NextpeerActivity dashboard = t.start();
		try {
			ChallengesTest.signIn(t, me);
			int played = t.server.addMatch(11, t.rival, me);
			t.server.recordScore(played, me, 20f);
			t.server.recordScore(played, t.rival, 30f);
			t.tabler.addBot(t.rival, 0, 30f);

			ListView list = ChallengesTest.refresh(TablerRun.find(dashboard, ChallengesFragment.class), 1);
			ChallengesTest.tap(list, 0, 0);
			TablerRun.find(dashboard, StaticResultsFragment.class).getView().findViewById(R.id.np__tournament_results_play_again_button).performClick();
			assertTrue(TablerRun.heard("onTournamentStart 2592 " + t.rival));
			assertTrue(t.server.getPaths().contains("match/create"));
			// addMatch returned the played match's id, and the new match is expected to get the
			// next one, played + 1.
			assertTrue(t.tabler.getHeard().contains("Connect " + me + " 11 " + (played + 1)));
		} finally {
			t.stop();
		}
	}
}
