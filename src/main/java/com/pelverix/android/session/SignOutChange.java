/*
 * Signs the user out. apply posts to login/signout with the current session and reports success
 * with a null Session both when the reply succeeds and when it fails. On failure it first logs the
 * error.
 */
package com.pelverix.android.session;

import com.pelverix.android.network.WebResponse;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.SessionManager.CredentialChange;
import com.pelverix.android.session.SessionManager.SessionCallback;
import com.pelverix.android.session.WebConnector.ResponseCallback;

/**
 * A CredentialChange that signs the user out on the backend; it reports success even when the request fails.
 */
final class SignOutChange implements CredentialChange {
	final Authenticator		authenticator;
	
	SignOutChange(final Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	@Override public final void apply(final Session session, final SessionCallback callback) {
		NPAssert.isTrue(this.authenticator.threads.isOnBackgroundThread(), "credentials change operation must be performed on BG thread");
		NPAssert.isNotNull(callback, "signOut - runRequest must be always called with a callback");
		NPAssert.isNotNull(session, "sign out request must have a valid session");
		
		// Apart from the path and the callback, only the session argument is set.
		this.authenticator.requester.post("login/signout", null, null, null, session, new ResponseCallback() {
			@Override public final void onSuccess(final WebResponse response) {
				this.sessionCallback.onSuccess(null);
			}
			
			// Errors are reported as success after logging, so the caller's success path runs
			// whether or not the server accepted the sign-out.
			@Override public final void onError(final WebException ex) {
				NPLog.e("failed to perform signout request due to " + ex + " purging data anyway");
				if(this.sessionCallback != null) {
					this.sessionCallback.onSuccess(null);
				}
			}
			
			final SessionCallback sessionCallback;
			
			{
				this.sessionCallback = callback;
			}
		});
	}
}
