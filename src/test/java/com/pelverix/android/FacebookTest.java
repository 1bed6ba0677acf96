/*
 * Drives Facebook login and logout end to end. A guest session is awaited, then loginWithFacebook
 * turns it into a Facebook account through the server's signup path. The dashboard and More tab
 * then show that player, logout signs out on the server, and the sign-up dialog's Facebook button
 * logs in again. Each step waits with GameRun.until because session changes arrive asynchronously
 * on the main looper.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.menu.SettingsDialog;
import com.pelverix.android.ui.registration.SignUpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@Test
	public void gameLogsInWithFacebookAndOutAndSignUpUsesIt() throws Exception {
		final GameRun run = GameRun.start();
		try {
			final SessionFacade facade = Backend.getInstance().getFacade();
			// Login needs a session to exist first, so until runs the looper for up to 10 seconds
			// while one is created.
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return facade.getSession() != null;
				}
			}));
			// a guest opens the dashboard and goes back to the game before logging in
			NextpeerActivity dashboard = run.launch();
			// Closing the dashboard and idling 200 ms lets GameRun.idle tear down the finished
			// activity before the login starts.
			dashboard.onBackPressed();
			GameRun.idle(200);
			Nextpeer.loginWithFacebook();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return facade.isSessionValid();
				}
			}));
			assertEquals(LoginProvider.FACEBOOK, facade.getSession().getAccountType());
			// The recorded server path shows that the login went through the Facebook signup
			// request.
			assertTrue(run.server.getPaths().contains("login/facebook/signup"));

			// the dashboard shows the Facebook player
			dashboard = run.launch();
			// The dashboard's user settings must belong to the same user as the Facebook session.
			assertEquals(facade.getSession().getUserId(), UserManager.getInstance().getSettings().userDetails.userId);
			TablerRun.tab(dashboard, 4);
			View more = TablerRun.find(dashboard, MoreFragment.class).getView();
			assertTrue(((TextView) more.findViewById(R.id.np__more_profile_name)).getText().toString().startsWith("Facebook "));
			dashboard.onBackPressed();
			GameRun.idle(200);

			Nextpeer.logoutFromFacebook();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					// Both parts must hold: the signout request has reached the server and the
					// local session is no longer valid.
					return run.server.getPaths().contains("login/signout") && !facade.isSessionValid();
				}
			}));

			// the sign-up dialog's Facebook button signs the guest in through the bridge too
			dashboard = run.launch();
			View signUp = AccountTest.openSettings(dashboard, SignUpDialog.class);
			AccountTest.click(signUp, R.id.np__credentials_facebook_sign_in_action_button);
			AccountTest.shown(dashboard, SettingsDialog.class);
			assertEquals(LoginProvider.FACEBOOK, facade.getSession().getAccountType());
		} finally {
			run.stop();
		}
	}
}
