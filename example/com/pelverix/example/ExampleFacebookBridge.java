package com.pelverix.example;

import com.pelverix.android.NextpeerFacebookBridge;
import com.pelverix.android.NextpeerFacebookSession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the game's Facebook sign-in (the Facebook SDK is not part of this build): the bridge the
 * example game hands the SDK. The player starts signed in to Facebook in the game, with the profile, e-mail
 * and friends permissions; a request signs them in again at once with the permissions asked for. The
 * session lasts until the SDK destroys it.
 */
public final class ExampleFacebookBridge implements NextpeerFacebookBridge {
	private static final String TOKEN = "example-facebook-token";

	private NextpeerFacebookSession current = new NextpeerFacebookSession(TOKEN, new HashSet<String>(Arrays.asList(
			NextpeerFacebookSession.PROFILE_PERMISSION, NextpeerFacebookSession.EMAIL_PERMISSION, NextpeerFacebookSession.USER_FRIENDS_PERMISSION)));

	@Override
	public synchronized NextpeerFacebookSession getCurrentSession() {
		return current;
	}

	@Override
	public synchronized void destroyCurrentFacebookSession() {
		current = null;
	}

	@Override
	public void requestFacebookSessionWithPermissions(String[] permissions, OnFacebookRequestFinished callback) {
		requestFacebookPermissions(permissions, callback);
	}

	@Override
	public void requestFacebookPermissions(String[] permissions, OnFacebookRequestFinished callback) {
		NextpeerFacebookSession session;
		synchronized (this) {
			Set<String> granted = new HashSet<String>(Arrays.asList(permissions));
			granted.add(NextpeerFacebookSession.PROFILE_PERMISSION);
			session = current = new NextpeerFacebookSession(TOKEN, granted);
		}
		callback.onSuccess(session);
	}
}
