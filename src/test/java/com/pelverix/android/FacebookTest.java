package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.session2.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@Test
	public void gameLogsInWithFacebookAndOut() throws Exception {
		final GameRun run = GameRun.start();
		try {
			final SessionFacade facade = Backend.getInstance().getFacade();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return facade.getSession() != null;
				}
			}));
			Nextpeer.loginWithFacebook();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return facade.isSessionValid();
				}
			}));
			assertEquals(LoginProvider.FACEBOOK, facade.getSession().getAccountType());
			assertTrue(run.server.getPaths().contains("login/facebook/signup"));
			assertEquals(facade.getSession().getUserId(), run.server.userDetails(facade.getSession().getUserId()).get("userId").getAsString());

			// the dashboard shows the Facebook player
			NextpeerActivity dashboard = run.launch();
			assertEquals(facade.getSession().getUserId(), UserManager.getInstance().getSettings().userDetails.userId);
			dashboard.onBackPressed();
			GameRun.idle(200);

			Nextpeer.logoutFromFacebook();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return run.server.getPaths().contains("login/signout") && !facade.isSessionValid();
				}
			}));
		} finally {
			run.stop();
		}
	}
}
