package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.open.NPTile;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.leaderboards.LeaderboardFragment;
import com.pelverix.android.ui.tournaments.ChallengesFragment;
import com.pelverix.android.ui.tournaments.ResultsActiveFragment;
import com.pelverix.android.ui.tournaments.StaticResultsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {
	@Test
	public void challengesAreListedShownArchivedAndJoined() throws Exception {
		TablerRun t = new TablerRun();
		String me = t.server.addUser("Me", "me@example.org", "secret");
		NextpeerActivity dashboard = t.start();
		try {
			signIn(t, me);
			t.server.recordScore(t.server.addMatch(11, me, t.rival), me, 20f);
			int pending = t.server.addMatch(11, t.rival, me);
			t.server.recordScore(pending - 1, t.rival, 30f);
			t.tabler.addBot(t.rival, 0, 30f);

			// pending first; the completed one opens its stored results, and a long press archives it
			ListView list = refresh(TablerRun.find(dashboard, ChallengesFragment.class), 2);
			View completed = list.getAdapter().getView(1, null, list);
			assertEquals("2", ((TextView) completed.findViewById(R.id.np__challenges_list_item_position)).getText().toString());
			tap(list, 1, 0);
			StaticResultsFragment stored = TablerRun.find(dashboard, StaticResultsFragment.class);
			ListView players = (ListView) stored.getView().findViewById(R.id.np__tournament_results_list);
			assertEquals(2, ((HeaderViewListAdapter) players.getAdapter()).getWrappedAdapter().getCount());
			// numbered by score: the rival's 30 above my 20, though I created the match
			View top = players.getAdapter().getView(0, null, players);
			assertEquals("Rival", ((TextView) top.findViewById(R.id.np__tournament_results_list_item_name)).getText().toString());
			dashboard.onBackPressed();
			GameRun.idle(300);
			list = (ListView) TablerRun.find(dashboard, ChallengesFragment.class).getView().findViewById(R.id.np__challenges_list);
			tap(list, 1, 1000);
			assertTrue(t.server.getPaths().contains("match/archive"));
			assertEquals(1, list.getAdapter().getCount());
			refresh(TablerRun.find(dashboard, ChallengesFragment.class), 1);

			tap(list, 0, 0);
			assertTrue(TablerRun.heard("onTournamentStart 2592 " + t.rival));
			assertTrue(t.tabler.getHeard().contains("Connect " + me + " 11 " + pending));
			Nextpeer.reportControlledTournamentOverWithScore(40);
			NextpeerActivity results = t.run.waitFor(NextpeerActivity.class);
			assertNotNull(TablerRun.find(results, ResultsActiveFragment.class));
			assertTrue(TablerRun.heard("onTournamentEnd"));

			// back from the results, the challenge just played shows my place without a pull
			results.onBackPressed();
			final ListView played = (ListView) TablerRun.find(results, ChallengesFragment.class).getView().findViewById(R.id.np__challenges_list);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return played.getAdapter().getCount() == 1 && "1".equals(((TextView) played.getAdapter().getView(0, null, played)
							.findViewById(R.id.np__challenges_list_item_position)).getText().toString());
				}
			}));

			// the score reached the match record, which the leaderboard ranks
			assertEquals("Me 40", leader(results));
		} finally {
			t.stop();
		}
	}

	/** Opens the Leaderboard tab, waits for its two players and gives the first one's name and score. */
	static String leader(NextpeerActivity dashboard) throws Exception {
		TablerRun.tab(dashboard, 1);
		final ListView leaders = (ListView) TablerRun.find(dashboard, LeaderboardFragment.class).getView().findViewById(R.id.np__leaderboard_list);
		assertTrue(GameRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return leaders.getAdapter().getCount() == 2;
			}
		}));
		View first = leaders.getAdapter().getView(0, null, leaders);
		return ((TextView) first.findViewById(R.id.np__leaderboard_list_item_name)).getText() + " "
				+ ((TextView) first.findViewById(R.id.np__leaderboard_list_item_score)).getText();
	}

	/** Signs in as the registered user and waits for the settings to be that user's. */
	static void signIn(TablerRun t, final String me) throws Exception {
		StreamTest.signIn(t.run, "me@example.org");
		assertTrue(GameRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return me.equals(UserManager.getInstance().getSettings().userDetails.userId);
			}
		}));
	}

	/** Pulls to refresh and waits for the list to hold the count of challenges. */
	static ListView refresh(ChallengesFragment challenges, final int count) throws Exception {
		challenges.onRefresh();
		final ListView list = (ListView) challenges.getView().findViewById(R.id.np__challenges_list);
		assertTrue(GameRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		}));
		return list;
	}

	/** Touches a row for the time, as a finger does. */
	static void tap(ListView list, int row, long millis) throws InterruptedException {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		NPTile tile = (NPTile) list.getChildAt(row);
		tile.press();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		tile.unpress();
		GameRun.idle(500);
	}
}
