/*
 * Checks two ways a tabler session ends with a no-network dialog: a RoomLocked whose timeLeftMs is
 * no number while the player waits in a room, and an Error with code 500 during a game. Each time
 * the tournament must be inactive afterwards. The shows helper polls until the latest alert is
 * showing the expected string.
 */
package com.pelverix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.tournament.tabler.MessageType;
import com.pelverix.android.ui.stream.GamestreamFragment;
import com.pelverix.android.ui.tournament.TournamentSelectorDialog;
import com.pelverix.android.open.ui.NPCircleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TablerErrorTest {
	@Test
	public void invalidMessageAndErrorCodeEndTheSessionWithTheNoNetworkDialog() throws Exception {
		final TablerRun t = new TablerRun();
		NextpeerActivity dashboard = t.start();
		try {
			// in the loading screen, waiting for players: a lock whose countdown is no number
			TablerRun.tab(dashboard, 0);
			TablerRun.find(dashboard, GamestreamFragment.class).getView().findViewById(R.id.np__quick_play_button).performClick();
			GameRun.idle(300);
			TablerRun.clickFirst(TablerRun.find(dashboard, TournamentSelectorDialog.class).getView(), NPCircleButton.class);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return TournamentService.getInstance().isInRoom();
				}
			}));
			// send writes the payload as given to every connected player of every room.
			t.tabler.send(MessageType.RoomLocked, Collections.<String, Object>singletonMap("timeLeftMs", "soon"));
			assertTrue(shows(R.string.np__string_service_general_no_network_dialog_text_key));
			assertFalse(TournamentService.getInstance().isTournamentActive());
			// The positive button closes the dialog before the second case starts.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			// in a game: an error code other than GAME_OVER
			t.tabler.addBot(t.rival, 0, 30f);
			assertTrue(t.quickPlay(dashboard));
			Map<String, Object> error = new HashMap<String, Object>();
			error.put("errorCode", 500);
			t.tabler.send(MessageType.Error, error);
			// The error must bring the dashboard up again for waitFor to return it.
			assertNotNull(t.run.waitFor(NextpeerActivity.class));
			assertTrue(shows(R.string.np__string_service_launch_no_network_error_key));
			assertFalse(TournamentService.getInstance().isTournamentActive());
		} finally {
			t.stop();
		}
	}

	/** Runs the main looper until the latest alert shows the text. */
	static boolean shows(final int text) throws Exception {
		return GameRun.until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				// Only a showing alert counts, and its message must equal the text StringLookup
				// formats for the id.
				return alert != null && alert.isShowing()
						&& StringLookup.getFormatted(text).equals(String.valueOf(Shadows.shadowOf(alert).getMessage()));
			}
		});
	}
}
