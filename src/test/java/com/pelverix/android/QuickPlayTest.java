/*
 * Plays a quick-play tournament against a scripted rival from the loading screen to the results,
 * checking the events the game hears, the solo rank overlay and the leaderboard. TablerRun
 * supplies the rival and records the callback lines heard, and GameRun waits for activities.
 * overlayRank reads the newest window to get the place shown. A second test checks that binding a
 * rank list again replaces its tiles.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.open.ui.NPCircleButton;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.ranking.NPRanksListHorizontalView;
import com.pelverix.android.ui.ranking.NPRanksSoloView;
import com.pelverix.android.ui.stream.GamestreamFragment;
import com.pelverix.android.ui.tournament.TournamentSelectorDialog;
import com.pelverix.android.ui.tournaments.ResultsActiveFragment;
import com.pelverix.android.ui.tournaments.TournamentLoadingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class QuickPlayTest {
	@Test
	public void quickPlayRunsFromLoadingToResults() throws Exception {
		final TablerRun t = new TablerRun();
		t.tabler.addBot(t.rival, 0, 30f);
		final NextpeerActivity dashboard = t.start();
		try {
			NextpeerSettings settings = new NextpeerSettings();
			// The solo ranking style and ranking display are set before play so the overlay read
			// by overlayRank is an NPRanksSoloView.
			settings.inGameNotificationStyle = NextpeerSettings.NextpeerRankingDisplayStyle.SOLO;
			Nextpeer.setNextpeerSettings(settings);
			Nextpeer.enableRankingDisplay(true);
			final String me = UserManager.getInstance().getSettings().userDetails.userId;

			TablerRun.tab(dashboard, 0);
			TablerRun.find(dashboard, GamestreamFragment.class).getView().findViewById(R.id.np__quick_play_button).performClick();
			GameRun.idle(300);
			assertTrue(TablerRun.clickFirst(TablerRun.find(dashboard, TournamentSelectorDialog.class).getView(), NPCircleButton.class));
			GameRun.idle(300);
			final TournamentLoadingFragment loading = TablerRun.find(dashboard, TournamentLoadingFragment.class);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					// The countdown is caught while it shows 1 or 2.
					return ((TextView) loading.getView().findViewById(R.id.np__loading_tournament_count_down_text_view)).getText().toString().matches("[12]");
				}
			}));
			assertEquals(1, ((android.view.ViewGroup) ((android.view.ViewGroup) loading.getView().findViewById(R.id.np__tournament_loading_opponents_grid_container)).getChildAt(0)).getChildCount());
			// The tournament id is the second heard line minus its first five characters, and the
			// start event must name it together with the rival.
			assertTrue(TablerRun.heard("onTournamentStart " + t.tabler.getHeard().get(1).substring(5) + " " + t.rival));

			// each pulse ranks the players: the overlay shows the place, the game the order
			assertTrue(TablerRun.heard("onReceiveTournamentStatus " + t.rival + "=30 " + me + "=0"));
			// The rival's 30 beats my 0, so the overlay shows place 2. Reporting 50 puts me ahead,
			// and the next status lists me first with place 1.
			assertEquals(dashboard.getString(R.string.np__ranks_display_rank_number, 2), overlayRank());
			Nextpeer.reportScoreForCurrentTournament(50);
			assertTrue(TablerRun.heard("onReceiveTournamentStatus " + me + "=50 " + t.rival + "=30"));
			assertEquals(dashboard.getString(R.string.np__ranks_display_rank_number, 1), overlayRank());

			Nextpeer.reportControlledTournamentOverWithScore(60);
			NextpeerActivity results = t.run.waitFor(NextpeerActivity.class);
			assertTrue(TablerRun.heard("onTournamentEnd"));
			ResultsActiveFragment active = TablerRun.find(results, ResultsActiveFragment.class);
			assertNotNull(active);
			ListView list = (ListView) active.getView().findViewById(R.id.np__tournament_results_list);
			// The results list adapter wraps the data with headers, so the count of two players is
			// read from the wrapped adapter.
			assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
			View second = list.getAdapter().getView(1, null, list);
			assertEquals("Rival", ((TextView) second.findViewById(R.id.np__tournament_results_list_item_name)).getText().toString());
			assertTrue(t.tabler.getHeard().contains("UserFinishedPlaying " + me + " 1"));
			// the quick-play score ranks on the leaderboard
			assertEquals(UserManager.getInstance().getSettings().userDetails.name + " 60", ChallengesTest.leader(results));

			// back in the game, the dashboard opens again
			results.onBackPressed();
			assertNotNull(t.run.launch());
		} finally {
			t.stop();
		}
	}

	@Test
	public void aRankListBoundAgainShowsOnlyTheNewTiles() {
		// Binding three tiles and then two leaves two children rather than five, so the second
		// bind replaces the earlier tiles.
		NPRanksListHorizontalView list = new NPRanksListHorizontalView(RuntimeEnvironment.getApplication());
		list.bindRanks(0, 3, Arrays.asList("", "", ""), 1, 3);
		list.bindRanks(2, 2, Arrays.asList("", ""), 2, 4);
		assertEquals(2, list.getChildCount());
	}

	/**
	 * Waits 100 ms for the overlay to update, then reads the rank text from the view most recently
	 * added to the window manager, which must be the solo rank overlay.
	 */
	static String overlayRank() throws InterruptedException {
		GameRun.idle(100);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
		NPRanksSoloView overlay = (NPRanksSoloView) windows.get(windows.size() - 1);
		return ((TextView) overlay.findViewById(R.id.np__rank_solo_player_rank)).getText().toString();
	}
}
