/*
 * Drives the opponent profile screen against a local game server to check that the add-buddy
 * button follows the server's buddy state through request, cancel, mutual buddies, approval and
 * removal, then checks reporting the player and listing her buddies. The test makes each server
 * change with BuddiesTest.buddy and then polls with GameRun.until. The status helper must see both
 * the button label and the server state agree before the test moves on. reopen rebuilds the
 * profile after changes made on the server outside the screen, and requested reads the other
 * user's incoming requests to tell a pending request apart.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static com.pelverix.android.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.buddies.UserBuddiesFragment;
import com.pelverix.android.ui.common.TabFragment;
import com.pelverix.android.ui.profile.OpponentProfileFragment;
import com.pelverix.android.ui.profile.ProfileDialogs;
import com.pelverix.android.ui.profile.ReportPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class OpponentTest {
	@Test
	public void playerIsAddedCancelledRemovedReportedAndTheirBuddiesShown() throws Exception {
		final GameServer server = new GameServer(8765);
		final String me = server.addUser("Me", "me@example.org", "secret");
		final String ann = server.addUser("Ann", "ann@example.org", "secret");
		String carl = server.addUser("Carl", "carl@example.org", "secret");
		// Ann and Carl are made buddies in both directions up front, so that Ann's buddy list
		// later holds exactly Carl.
		BuddiesTest.buddy(server, ann, carl);
		BuddiesTest.buddy(server, carl, ann);
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			final NextpeerActivity dashboard = run.launch();
			ProfileDialogs.showProfileFor(ann, TablerRun.find(dashboard, TabFragment.class), null);
			View profile = shown(dashboard, OpponentProfileFragment.class);
			assertEquals("Ann", text(profile, R.id.np__user_profile_name));

			// add, then cancel the request; once they are buddies, remove her
			assertTrue(GameRun.until(enabled(profile)));
			click(profile, R.id.np__user_profile_add_buddy_button);
			assertTrue(GameRun.until(status(server, me, ann, 1, profile, R.string.np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key)));
			click(profile, R.id.np__user_profile_add_buddy_button);
			// Cancelling an outgoing request asks for confirmation, so the latest dialog's
			// positive button is pressed before the state can return to 0.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(GameRun.until(status(server, me, ann, 0, profile, R.string.np__string_service_oponent_profile_button_add_buddy_key)));
			// Linking both directions on the server makes the two users buddies, which is the
			// state 2 checked once the profile is reopened.
			BuddiesTest.buddy(server, ann, me);
			BuddiesTest.buddy(server, me, ann);
			profile = reopen(dashboard, profile, ann);
			assertTrue(GameRun.until(status(server, me, ann, 2, profile, R.string.np__string_service_oponent_profile_button_unbuddy_key)));
			click(profile, R.id.np__user_profile_add_buddy_button);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(GameRun.until(status(server, me, ann, 0, profile, R.string.np__string_service_oponent_profile_button_add_buddy_key)));

			// she asks me; adding her from her profile approves her, and the button then removes her
			BuddiesTest.buddy(server, ann, me);
			profile = reopen(dashboard, profile, ann);
			assertTrue(GameRun.until(enabled(profile)));
			click(profile, R.id.np__user_profile_add_buddy_button);
			assertTrue(GameRun.until(status(server, me, ann, 2, profile, R.string.np__string_service_oponent_profile_button_unbuddy_key)));
			click(profile, R.id.np__user_profile_add_buddy_button);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(GameRun.until(status(server, me, ann, 0, profile, R.string.np__string_service_oponent_profile_button_add_buddy_key)));

			// report her for the second reason
			click(profile, R.id.np__user_profile_picture_right_button);
			View report = shown(dashboard, ReportPlayerFragment.class);
			BuddiesTest.row((ListView) report.findViewById(R.id.np__report_player_buttons_list), 1).performClick();
			click(report, R.id.np__report_player_report_button);
			assertTrue(GameRun.until(AccountTest.gone(dashboard, ReportPlayerFragment.class)));
			// The report is confirmed by the server having recorded a call on the user/flag path,
			// not by anything on screen.
			assertTrue(server.getPaths().contains("user/flag"));

			// her buddies
			click(profile, R.id.np__user_profile_buddies_button);
			View theirs = shown(dashboard, UserBuddiesFragment.class);
			ListView list = (ListView) theirs.findViewById(R.id.np__user_profile_buddies_list);
			// The list fills asynchronously, so the test waits for exactly one row before reading
			// its name.
			assertTrue(GameRun.until(BuddiesTest.rows(list, 1)));
			assertEquals("Carl", BuddiesTest.name(list, 0));
		} finally {
			run.stop();
		}
	}

	/** Closes the profile shown and opens the user's profile again, which fetches the buddy state anew. */
	static View reopen(NextpeerActivity dashboard, View profile, String userId) throws Exception {
		click(profile, R.id.np__dialog_action_bar_back_button);
		assertTrue(GameRun.until(AccountTest.gone(dashboard, OpponentProfileFragment.class)));
		ProfileDialogs.showProfileFor(userId, TablerRun.find(dashboard, TabFragment.class), null);
		return shown(dashboard, OpponentProfileFragment.class);
	}

	/**
	 * Condition for GameRun.until that re-reads the add-buddy button's enabled flag on every poll.
	 */
	static Callable<Boolean> enabled(final View profile) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return profile.findViewById(R.id.np__user_profile_add_buddy_button).isEnabled();
			}
		};
	}

	/** The stand-in's buddy state (0 none, 1 a request, 2 buddies) and the label the button shows. */
	static Callable<Boolean> status(final GameServer server, final String me, final String other, final int links, final View profile, final int label) {
		// Each poll re-reads the server, so a mismatch only means not yet. For example links 1
		// requires buddiesCount other than 1 and me listed in other's incoming requests; links 2
		// requires buddiesCount 1 and no request; links 0 requires neither.
		return new Callable<Boolean>() {
			public Boolean call() {
				// buddiesCount is compared with 1 because me has at most Ann as a buddy in this
				// test.
				boolean buddies = server.userDetails(me).get("buddiesCount").getAsInt() == 1;
				return StringLookup.getFormatted(label).equals(text(profile, R.id.np__user_profile_add_buddy_button))
						&& buddies == (links == 2) && requested(server, me, other) == (links == 1);
			}
		};
	}

	/**
	 * Checks whether me has a pending request to other by acting as other on
	 * buddy/list-incoming-requests and searching the serialized requests array for me's id in
	 * quotes, so ids match as whole JSON strings.
	 */
	static boolean requested(GameServer server, String me, String other) {
		com.google.gson.JsonObject args = new com.google.gson.JsonObject();
		return server.actAs(other, "buddy/list-incoming-requests", args).getAsJsonArray("requests").toString().contains("\"" + me + "\"");
	}
}
