/*
 * Signs in with email and password. On the background thread, apply posts both to login/signin
 * together with the current session. It then turns the reply into a NEXTPEER Session through
 * Authenticator.parseSession, or passes the WebException on to the callback. It reaches the
 * network and thread checks through the authenticator's package-visible threads and requester
 * fields.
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
 * A changeset to perform standard, email-password based authentication in the Nextpeer backend.
 */
final class SignInChange implements CredentialChange {
	final String			email;
	final String			password;
	final Authenticator		authenticator;
	
	SignInChange(final Authenticator authenticator, final String email, final String password) {
		this.authenticator = authenticator;
		this.email = email;
		this.password = password;
	}
	
	
	/**
	 * The callback and the session are asserted non-null up front, because the response callback
	 * later dereferences the callback and the session is handed to post.
	 */
	@Override public final void apply(final Session session, final SessionCallback callback) {
		NPAssert.isTrue(this.authenticator.threads.isOnBackgroundThread(), "credentials change operation must be performed on BG thread");
		NPAssert.isNotNull(callback, "signIn - runRequest must be always called with a callback");
		NPAssert.isNotNull(session, "sign in request must have a valid session");
		
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", this.email);
		params.put("password", this.password);
		
		this.authenticator.requester.post("login/signin", params, session, new ResponseCallback() {
			@Override public final void onSuccess(final WebResponse responseJson) {
				// A reply that cannot be parsed leaves parseSession returning null (unless its
				// assertion throws), and that null reaches onSuccess.
				this.sessionCallback.onSuccess(Authenticator.parseSession(responseJson, LoginProvider.NEXTPEER, null));
			}
			 
			@Override public final void onError(final WebException ex) {
				this.sessionCallback.onError(ex);
			}

			final SessionCallback sessionCallback;
			{
				this.sessionCallback = callback;
			}
		});
	}
}
