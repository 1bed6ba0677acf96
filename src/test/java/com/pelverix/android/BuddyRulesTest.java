/*
 * Checks three buddy rules: status lookups, the buddies model fetch when one request list fails,
 * and a profile edit the server refuses. Four relations are set up: mutual requests, one incoming
 * request, one outgoing request, and none. getStatuses must map each related id to its status and
 * leave out the unrelated user. When the server refuses the sent-requests list, both a forced and
 * a plain fetchModel must report failure and keep no model. When it refuses user/update, the
 * failure message must show in an alert while the editor stays open and the old name stays on the
 * server. Callback results are held in AtomicReference values that GameRun.until polls.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static com.pelverix.android.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.buddies.BuddyService.BuddyStatus;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.profile.EditUserProfileFragment;
import com.pelverix.android.ui.profile.ProfileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BuddyRulesTest {
	@Test
	public void requestStatesFailedFetchAndRefusedEdit() throws Exception {
		final GameServer server = new GameServer(8765);
		final String me = server.addUser("Me", "me@example.org", "secret");
		String ann = server.addUser("Ann", "ann@example.org", "secret");
		String bob = server.addUser("Bob", "bob@example.org", "secret");
		String cid = server.addUser("Cid", "cid@example.org", "secret");
		String dan = server.addUser("Dan", "dan@example.org", "secret");
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			NextpeerActivity dashboard = run.launch();
			BuddiesTest.buddy(server, me, ann);
			BuddiesTest.buddy(server, ann, me);
			BuddiesTest.buddy(server, bob, me);
			BuddiesTest.buddy(server, me, cid);
			// a buddy, an incoming and an outgoing request, and no relation at all
			final AtomicReference<Map<String, BuddyStatus>> statuses = new AtomicReference<Map<String, BuddyStatus>>();
			BuddyService.getInstance().getStatuses(Arrays.asList(ann, bob, cid, dan), new BuddyService.StatusesCallback() {
				public void onStatuses(Map<String, BuddyStatus> result) {
					statuses.set(result);
				}
			});
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return statuses.get() != null;
				}
			}));
			assertEquals(BuddyStatus.APPROVED, statuses.get().get(ann));
			assertEquals(BuddyStatus.PENDING_INCOMING_REQUEST, statuses.get().get(bob));
			assertEquals(BuddyStatus.PENDING_OUTGOING_REQUEST, statuses.get().get(cid));
			// A user with no relation gets no entry at all rather than a status.
			assertFalse(statuses.get().containsKey(dan));

			// one of the three lists failing fails the whole fetch and keeps no model
			server.refuse("buddy/list-sent-requests");
			assertFalse(fetch(true));
			assertNull(BuddyService.getInstance().getBuddies());
			// nor does a later plain fetch report success without a model
			assertFalse(fetch(false));

			// an edit the server refuses shows its message and keeps the editor open
			server.refuse("user/update");
			// Tab index 4 is where MoreFragment is found.
			TablerRun.tab(dashboard, 4);
			click(TablerRun.find(dashboard, MoreFragment.class).getView(), R.id.np__more_list_item_profile);
			// The right button on the profile picture opens the profile editor.
			click(shown(dashboard, ProfileDialog.class), R.id.np__user_profile_picture_right_button);
			View edit = shown(dashboard, EditUserProfileFragment.class);
			type(edit, R.id.np__user_profile_edit_username, "Zed");
			click(edit, R.id.np__user_profile_edit_done_button);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					// The result stays null until an alert has been shown, and the message view is
					// read from the latest alert.
					TextView message = ShadowAlertDialog.getLatestAlertDialog() == null ? null
							: (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
					return message != null && StringLookup.getFormatted(R.string.np__string_service_profile_edit_updating_failed_label_key).equals(message.getText().toString());
				}
			}));
			// The editor is still resumed and the stored name is unchanged, so the refused edit
			// was not applied.
			assertTrue(TablerRun.find(dashboard, EditUserProfileFragment.class).isResumed());
			assertEquals("Me", server.userDetails(me).get("name").getAsString());
		} finally {
			run.stop();
		}
	}

	/** Fetches the buddies model, forced or not, and gives the success the callback reports. */
	static boolean fetch(boolean force) throws Exception {
		// A null value means the callback has not run yet, which lets the wait tell "no answer"
		// apart from a reported false.
		final AtomicReference<Boolean> fetched = new AtomicReference<Boolean>();
		BuddyService.getInstance().fetchModel(force, new BuddyService.FetchCallback() {
			public void onComplete(boolean success) {
				fetched.set(success);
			}
		});
		assertTrue(GameRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return fetched.get() != null;
			}
		}));
		return fetched.get();
	}
}
