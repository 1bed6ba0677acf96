/*
 * Checks that a birthday date picker open when the activity is recreated does not come back on the
 * new screen, and that a fresh picker opened afterwards still sets the birthday. The test opens
 * the editor from the More tab, opens the picker, and recreates the activity. It then looks the
 * editor up again in the new activity, checks its child fragments for a picker, opens a new one
 * and confirms a date.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static com.pelverix.android.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelverix.android.open.ui.datetimepicker.date.DatePickerDialog;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.profile.EditUserProfileFragment;
import com.pelverix.android.ui.profile.ProfileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileRecreateTest {
	@Test
	public void aBirthdayPickerOpenWhenTheScreenIsRecreatedGivesWayToANewOne() throws Exception {
		GameServer server = new GameServer(8765);
		server.addUser("Me", "me@example.org", "secret");
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			NextpeerActivity dashboard = run.launch();
			TablerRun.tab(dashboard, 4);
			click(TablerRun.find(dashboard, MoreFragment.class).getView(), R.id.np__more_list_item_profile);
			click(shown(dashboard, ProfileDialog.class), R.id.np__user_profile_picture_right_button);
			click(shown(dashboard, EditUserProfileFragment.class), R.id.np__user_profile_edit_birthday);
			GameRun.idle(200);
			// Recreation returns a new activity, so the local reference is replaced and every
			// later lookup goes through it.
			dashboard = (NextpeerActivity) GameRun.recreateLast();
			GameRun.idle(200);
			EditUserProfileFragment editor = TablerRun.find(dashboard, EditUserProfileFragment.class);
			// The new editor's child fragment manager must hold no DatePickerDialog, so the picker
			// from before recreation was not restored.
			assertNull(StreamTest.find(editor.getChildFragmentManager(), DatePickerDialog.class));
			click(editor.getView(), R.id.np__user_profile_edit_birthday);
			GameRun.idle(200);
			AlertDialog picker = (AlertDialog) StreamTest.find(editor.getChildFragmentManager(), DatePickerDialog.class).getDialog();
			((android.app.DatePickerDialog) picker).updateDate(1990, 4, 17);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			GameRun.idle(200);
			assertEquals("1990-05-17", text(editor.getView(), R.id.np__user_profile_edit_birthday));
		} finally {
			run.stop();
		}
	}
}
