/*
 * Sets up mutual buddy requests between the signed-in user and one player, then an incoming
 * request from a second player after launch. It checks that the buddies tab lists the request
 * before the buddy and marks the buddy as new. It approves the request, searches for a third
 * player and opens that profile, then starts play with a buddy. Lists are read through row, which
 * lays out the ListView at a fixed size so that getChildAt returns row views, and row counts
 * exclude footer views.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static com.pelverix.android.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelverix.android.ui.buddies.BuddiesFragment;
import com.pelverix.android.ui.buddies.BuddySearchDialog;
import com.pelverix.android.ui.profile.OpponentProfileFragment;
import com.pelverix.android.ui.tournament.TournamentSelectorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {
	@Test
	public void buddiesAndRequestsAreListedApprovedSearchedAndPlayed() throws Exception {
		final GameServer server = new GameServer(8765);
		String me = server.addUser("Me", "me@example.org", "secret");
		String ann = server.addUser("Ann", "ann@example.org", "secret");
		String bob = server.addUser("Bob", "bob@example.org", "secret");
		server.addUser("Dana", "dana@example.org", "secret");
		// Requests in both directions make the two users buddies.
		buddy(server, me, ann);
		buddy(server, ann, me);
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			final NextpeerActivity dashboard = run.launch();
			buddy(server, bob, me);
			// Tab index 3 is where BuddiesFragment is found.
			TablerRun.tab(dashboard, 3);
			final BuddiesFragment buddies = TablerRun.find(dashboard, BuddiesFragment.class);
			final ListView list = (ListView) buddies.getView().findViewById(R.id.np__buddies_list);
			// Bob's request comes first, then the buddy Ann
			assertTrue(GameRun.until(rows(list, 2)));
			assertEquals("Bob", name(list, 0));
			assertEquals("Ann", name(list, 1));
			// Ann took up my request: she is a new buddy
			assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.np__buddies_list_item_new_friend_lable).getVisibility());

			// approve Bob: he becomes a buddy
			click(row(list, 0), R.id.np__buddies_list_item_button);
			// Waits for three things: the approve request, a list still of two rows (the request
			// row turns into a buddy row), and a buddy count of 1 on the server for the approved
			// user.
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return server.getPaths().contains("buddy/approve") && list.getAdapter().getCount() - list.getFooterViewsCount() == 2
							&& server.userDetails(bob).get("buddiesCount").getAsInt() == 1;
				}
			}));

			// search for a player and open their profile
			buddies.onOptionsItemSelected(new RoboMenuItem(R.id.np__buddies_action_bar_search_button));
			View search = shown(dashboard, BuddySearchDialog.class);
			AccountTest.type(search, R.id.np__buddies_search_users_dialog_search_box, "dan");
			final ListView results = (ListView) search.findViewById(R.id.np__buddies_search_users_dialog_list);
			assertTrue(GameRun.until(rows(results, 1)));
			assertEquals("Dana", name(results, 0));
			// Tapping result row 0 opens that player's profile.
			ChallengesTest.tap(results, 0, 0);
			View profile = shown(dashboard, OpponentProfileFragment.class);
			assertEquals("Dana", text(profile, R.id.np__user_profile_name));
			click(profile, R.id.np__dialog_action_bar_back_button);
			click(search, R.id.np__buddies_search_users_dialog_back_button);
			// Gives the closing dialogs time before the buddy list is read again.
			GameRun.idle(200);

			// play with Ann goes into the tournament flow
			int annRow = "Ann".equals(name(list, 0)) ? 0 : 1;
			click(row(list, annRow), R.id.np__buddies_list_item_button);
			shown(dashboard, TournamentSelectorDialog.class);
		} finally {
			run.stop();
		}
	}

	static void buddy(GameServer server, String from, String to) {
		JsonObject args = new JsonObject();
		args.addProperty("buddyUserId", to);
		server.actAs(from, "buddy/add", args);
	}

	/**
	 * Counts rows without footers, and stays false while the list has no adapter yet.
	 */
	static Callable<Boolean> rows(final ListView list, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == count;
			}
		};
	}

	/** The row's view, laid out as the list shows it. */
	static View row(ListView list, int index) {
		// The list has no child views until it is measured and laid out, here in a 480 by 1600
		// pixel area. getChildAt indexes only the children laid out, so the index must fall within
		// the rows that fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(index);
	}

	static String name(ListView list, int index) {
		return text(row(list, index), R.id.np__buddies_list_item_name);
	}
}
