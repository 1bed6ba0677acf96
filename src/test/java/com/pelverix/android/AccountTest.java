/*
 * Drives a guest through sign-up, naming, sign-out and sign-in against a local game server. It
 * also holds the view helpers that the other UI tests import statically. The waits use
 * GameRun.until, which polls a Callable while the looper runs, and fragments are looked up through
 * TablerRun.find. Each flow starts the run, launches the dashboard, opens a dialog from the More
 * tab, types and clicks, then waits for the next dialog to be resumed. The run is stopped in
 * finally.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.menu.SettingsDialog;
import com.pelverix.android.ui.registration.ForgotPasswordDialog;
import com.pelverix.android.ui.registration.NameAndPhotoDialog;
import com.pelverix.android.ui.registration.SignInDialog;
import com.pelverix.android.ui.registration.SignUpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Test
	public void guestSignsUpOutAndInAgain() throws Exception {
		GameServer server = new GameServer(8765);
		server.addUser("Ann", "ann@example.org", "secret");
		GameRun run = GameRun.start(server);
		try {
			NextpeerActivity dashboard = run.launch();
			SessionFacade facade = Backend.getInstance().getFacade();
			// A freshly launched guest has a session object, but that session is not valid until
			// an account is registered.
			assertNotNull(facade.getSession());
			assertFalse(facade.isSessionValid());

			// a guest's settings go through sign-up; an empty e-mail is refused
			View signUp = openSettings(dashboard, SignUpDialog.class);
			// Pressing with both fields empty reports the empty e-mail.
			click(signUp, R.id.np__credentials_email_password_form_action_button);
			assertEquals(StringLookup.getFormatted(R.string.np__string_service_registration_error_empty_email), text(signUp, R.id.np__credentials_email_password_form_error));
			type(signUp, R.id.np__credentials_form_email_text_box, "mia@example.org");
			type(signUp, R.id.np__credentials_email_password_form_password_text_box, "pass1");
			click(signUp, R.id.np__credentials_email_password_form_action_button);
			View name = shown(dashboard, NameAndPhotoDialog.class);
			// a name shorter than the minimum is refused, and the dialog stays
			type(name, R.id.np__credentials_email_form_email_text_box, "Mi");
			click(name, R.id.np__credentials_email_form_action_button);
			// A fixed wait is used instead of a condition because the check is that nothing
			// changes: the naming dialog must still be present afterwards.
			GameRun.idle(2000);
			assertNotNull(TablerRun.find(dashboard, NameAndPhotoDialog.class));
			type(name, R.id.np__credentials_email_form_email_text_box, "Mia Rose");
			click(name, R.id.np__credentials_email_form_action_button);
			View settings = shown(dashboard, SettingsDialog.class);
			assertTrue(facade.isSessionValid());
			// The name is checked both in the local settings and in the details the server stores
			// for the session's user id.
			assertEquals("Mia Rose", UserManager.getInstance().getSettings().userDetails.name);
			assertEquals("Mia Rose", server.userDetails(facade.getSession().getUserId()).get("name").getAsString());

			// sign out from the settings closes the dashboard
			click(settings, R.id.np__settings_signout_button);
			// The sign-out confirmation is the latest alert dialog, and its positive button
			// confirms it.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(GameRun.until(finishing(dashboard)));
			assertTrue(run.server.getPaths().contains("login/signout"));
			assertFalse(facade.isSessionValid());

			// sign in: a wrong password is refused with the server's message, forgot password resets, then the right one
			dashboard = run.launch();
			signUp = openSettings(dashboard, SignUpDialog.class);
			type(signUp, R.id.np__credentials_form_email_text_box, "mia@example.org");
			// The e-mail typed on sign-up carries over, which is why the forgot-password dialog
			// below shows it pre-filled.
			click(signUp, R.id.np__credentials_email_password_form_under_button_link);
			final View signIn = shown(dashboard, SignInDialog.class);
			type(signIn, R.id.np__credentials_email_password_form_password_text_box, "wrong");
			click(signIn, R.id.np__credentials_email_password_form_action_button);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return "Wrong e-mail or password".equals(text(signIn, R.id.np__credentials_email_password_form_error));
				}
			}));
			click(signIn, R.id.np__credentials_email_password_form_under_button_link);
			View forgot = shown(dashboard, ForgotPasswordDialog.class);
			assertEquals("mia@example.org", text(forgot, R.id.np__credentials_email_form_email_text_box));
			click(forgot, R.id.np__credentials_email_form_action_button);
			// Sending the reset closes the forgot-password dialog, so the wait ends when it can no
			// longer be found.
			assertTrue(GameRun.until(gone(dashboard, ForgotPasswordDialog.class)));
			assertTrue(run.server.getPaths().contains("login/reset"));
			// The sign-in view captured earlier is used again once the forgot-password dialog has
			// gone.
			type(signIn, R.id.np__credentials_email_password_form_password_text_box, "pass1");
			click(signIn, R.id.np__credentials_email_password_form_action_button);
			shown(dashboard, SettingsDialog.class);
			assertTrue(facade.isSessionValid());
			assertEquals("Mia Rose", UserManager.getInstance().getSettings().userDetails.name);
		} finally {
			run.stop();
		}
	}

	/** Taps Settings on the More tab and returns the view of the dialog that opens. */
	static View openSettings(NextpeerActivity dashboard, Class<? extends Fragment> opens) throws Exception {
		// Tab index 4 is where MoreFragment is found.
		TablerRun.tab(dashboard, 4);
		TablerRun.find(dashboard, MoreFragment.class).getView().findViewById(R.id.np__more_list_item_settings).performClick();
		return shown(dashboard, opens);
	}

	/** Runs the looper until a fragment of the type is resumed, and returns its view. */
	static View shown(final NextpeerActivity dashboard, final Class<? extends Fragment> type) throws Exception {
		// The simple class name is the assertion message, so a timeout names the dialog that never
		// appeared.
		assertTrue(type.getSimpleName(), GameRun.until(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = TablerRun.find(dashboard, type);
				// The fragment must be resumed and have a view, so callers can look up its child
				// views immediately.
				return f != null && f.isResumed() && f.getView() != null;
			}
		}));
		return TablerRun.find(dashboard, type).getView();
	}

	static Callable<Boolean> gone(final NextpeerActivity dashboard, final Class<? extends Fragment> type) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return TablerRun.find(dashboard, type) == null;
			}
		};
	}

	static Callable<Boolean> finishing(final NextpeerActivity dashboard) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return dashboard.isFinishing();
			}
		};
	}

	/** Presses a button a second after the last press (NPButton ignores a press within a second of the one before). */
	static void click(View root, int id) {
		// Advancing the shared shadow clock moves time for the whole test, including any later
		// idle or until calls.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
		root.findViewById(id).performClick();
	}

	/**
	 * setText replaces the whole content, so an empty string clears the field.
	 */
	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	static String text(View root, int id) {
		// getText is turned into a String so callers can compare it with equals.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
