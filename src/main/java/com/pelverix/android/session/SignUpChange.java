/*
 * Signs up with email and password. apply posts both to login/signup with the current session. On
 * success it reports a session that keeps the current user id and session token but is typed
 * NEXTPEER. The reply body is not read, and errors go straight to the callback.
 */
package com.pelverix.android.session;

import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.session.SessionManager.CredentialChange;
import com.pelverix.android.session.SessionManager.SessionCallback;
import com.pelverix.android.session.WebConnector.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A changeset to sign up with email and password; on success the current session is kept as a Nextpeer account.
 *
 */
final class SignUpChange implements CredentialChange {
	final String			email;
	final String			password;
	final Authenticator		authenticator;
	SignUpChange(final Authenticator authenticator, final String email, final String password) {
		this.authenticator = authenticator;
		this.email = email;
		this.password = password;
	}
	
	@Override public final void apply(final Session session, final SessionCallback callback) {
		NPAssert.isTrue(this.authenticator.threads.isOnBackgroundThread(), "credentials change operation must be performed on BG thread");
		NPAssert.isNotNull(callback, "signUp - runRequest must be always called with a callback");
		NPAssert.isNotNull(session, "sign up request must have a valid session");
		
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", this.email);
		params.put("password", this.password);
		
		this.authenticator.requester.post("login/signup", params, session, new ResponseCallback() {
			@Override public final void onError(final WebException exception) {
				this.sessionCallback.onError(exception);
			}
			
			// A fresh Session is built because Session's fields are final and it has no setters.
			// The Facebook token is passed as null because the constructor rejects a token on
			// non-FACEBOOK types, so a session that had one loses it here.
			@Override public final void onSuccess(final WebResponse response) {
				this.sessionCallback.onSuccess(new Session(this.userSession.getUserId(), this.userSession.getSessionToken(), LoginProvider.NEXTPEER, null));
			}
			 
			final SessionCallback sessionCallback;
			// The initializer captures the current session so that onSuccess, which runs later
			// from the request, can copy its id and token.
			final Session userSession;
			{
				this.sessionCallback = callback;
				this.userSession = session;
			}
		});
	}
}
