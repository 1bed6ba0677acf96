/*
 * Runs the app against a local game server with one registered account and walks through the
 * credential forms. Sign-in and forgot-password input is checked on the device before any request
 * goes out. Then a sign-up with the already registered e-mail is refused with a wrong password and
 * signs in with the right one. Error texts are compared with formatted string resources or the
 * server's message, and the server's recorded paths show which requests were sent. The run is
 * stopped in finally, so a failing assertion still shuts it down.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static com.pelverix.android.AccountTest.text;
import static com.pelverix.android.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.menu.SettingsDialog;
import com.pelverix.android.ui.registration.ForgotPasswordDialog;
import com.pelverix.android.ui.registration.SignInDialog;
import com.pelverix.android.ui.registration.SignUpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	@Test
	public void credentialsAreCheckedBeforeSendingAndAKnownEmailSignsIn() throws Exception {
		final GameServer server = new GameServer(8765);
		final String ann = server.addUser("Ann", "ann@example.org", "secret");
		GameRun run = GameRun.start(server);
		try {
			NextpeerActivity dashboard = run.launch();
			View signIn = AccountTest.openSettings(dashboard, SignUpDialog.class);
			// On the sign-up form, the link under the button opens the sign-in dialog.
			click(signIn, R.id.np__credentials_email_password_form_under_button_link);
			signIn = shown(dashboard, SignInDialog.class);
			// a malformed e-mail, then a missing password, are refused before anything is sent
			type(signIn, R.id.np__credentials_form_email_text_box, "ann.example.org");
			type(signIn, R.id.np__credentials_email_password_form_password_text_box, "secret");
			assertEquals(message(R.string.np__string_service_registration_error_invalid_email), press(signIn, R.id.np__credentials_email_password_form_action_button));
			// The e-mail keeps its surrounding spaces. The error that follows is the empty
			// password, not an invalid e-mail.
			type(signIn, R.id.np__credentials_form_email_text_box, " ann@example.org ");
			type(signIn, R.id.np__credentials_email_password_form_password_text_box, "");
			assertEquals(message(R.string.np__string_service_registration_error_empty_password), press(signIn, R.id.np__credentials_email_password_form_action_button));
			click(signIn, R.id.np__credentials_email_password_form_under_button_link);
			View forgot = shown(dashboard, ForgotPasswordDialog.class);
			type(forgot, R.id.np__credentials_email_form_email_text_box, "ann@");
			click(forgot, R.id.np__credentials_email_form_action_button);
			assertEquals(message(R.string.np__string_service_registration_error_invalid_email), text(forgot, R.id.np__credentials_email_form_error));
			// Gives any request time to reach the server before the test checks that neither a
			// sign-in nor a reset was sent.
			GameRun.idle(200);
			assertFalse(server.getPaths().contains("login/signin") || server.getPaths().contains("login/reset"));
			click(forgot, R.id.np__credentials_forgot_password_back_button);
			// Both back buttons lead back to the sign-up dialog, which is looked up afresh below.
			click(signIn, R.id.np__credentials_signin_back_button);

			// signing up with a registered e-mail: a wrong password keeps the sign-up's message, the right one signs in
			final View signUp = shown(dashboard, SignUpDialog.class);
			type(signUp, R.id.np__credentials_form_email_text_box, "ann@example.org");
			type(signUp, R.id.np__credentials_email_password_form_password_text_box, "wrong");
			click(signUp, R.id.np__credentials_email_password_form_action_button);
			// The server's answer arrives asynchronously, so the looper runs until the form shows
			// it.
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return "This e-mail is already registered".equals(text(signUp, R.id.np__credentials_email_password_form_error));
				}
			}));
			type(signUp, R.id.np__credentials_email_password_form_password_text_box, "secret");
			click(signUp, R.id.np__credentials_email_password_form_action_button);
			shown(dashboard, SettingsDialog.class);
			// The session's user id equals the id returned by addUser, which proves the existing
			// account was signed in and no new one was made.
			assertEquals(ann, Backend.getInstance().getFacade().getSession().getUserId());
		} finally {
			run.stop();
		}
	}

	static String message(int key) {
		return StringLookup.getFormatted(key);
	}

	/** Presses the button and returns the error the form shows. */
	static String press(View form, int button) {
		click(form, button);
		// Reads the e-mail/password form's error field, so press only suits forms that have that
		// field.
		return text(form, R.id.np__credentials_email_password_form_error);
	}
}
