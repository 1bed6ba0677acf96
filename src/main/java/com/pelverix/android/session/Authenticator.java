/*
 * Builds the guest registration and Facebook sign-in/up CredentialChange operations, and parses
 * server session replies for these and for the other changes. Each factory returns an anonymous
 * change whose apply runs on the background thread and posts one request through the shared
 * WebConnector. From the response callback it passes either a Session built by parseSession or the
 * WebException to the SessionCallback. The threads and requester fields are package-visible, so
 * SignInChange, SignOutChange and SignUpChange reuse them.
 */
package com.pelverix.android.session;

import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.session.SessionManager.CredentialChange;
import com.pelverix.android.session.SessionManager.SessionCallback;
import com.pelverix.android.session.WebConnector.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for creating credential change operations to perform User authentication / switching.
 * 
 * This code runs on a background thread to perform network communications.
 * 
 */
public final class Authenticator {
	
	final BackendThreads		threads;
	final WebConnector		requester;
	
	Authenticator(final BackendThreads threads, final WebConnector requester) {
		this.threads = threads;
		this.requester = requester;
	}
	
	
	/**
	 * The change posts to user/register with every argument except the path and the callback set
	 * to null, so the session handed to apply is not passed along; on success the result is a
	 * GUEST session with no Facebook token.
	 */
	final SessionManager.CredentialChange register() {
		return new CredentialChange() {
			@Override public final void apply(final Session userSession, final SessionCallback callback) {
				NPAssert.isTrue(Authenticator.this.threads.isOnBackgroundThread(), "credentials change operation must be performed on BG thread");
				
				Authenticator.this.requester.post("user/register", null, null, null, null, new ResponseCallback() {
					@Override public final void onSuccess(final WebResponse response) {
						NPAssert.isTrue(Authenticator.this.threads.isOnBackgroundThread(), "credentials change operation must be performed on BG thread");
						NPAssert.isNotNull(this.sessionCallback, "register - runRequest must be always called with a callback");
						final Session session = Authenticator.parseSession(response, LoginProvider.GUEST, null);
						this.sessionCallback.onSuccess(session);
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
		};
	}
	
	/**
	 * The token is checked when the change is built, not when it is applied. The closure keeps it
	 * and stores it in the resulting FACEBOOK session, the only provider for which Session's
	 * constructor accepts a Facebook token.
	 */
	final SessionManager.CredentialChange signInOrUpWithFacebook(final String fbToken) {
		NPAssert.isStringNotEmpty(fbToken, "cannot sign in with facebook with empty token");
		return new CredentialChange() {
			@Override public final void apply(final Session session, final SessionCallback callback) {
				NPAssert.isTrue(Authenticator.this.threads.isOnBackgroundThread(), "credentials change operation must be performed on BG thread");
				NPAssert.isNotNull(callback, "signInOrUpWithFacebook - runRequest must be always called with a callback");
				NPAssert.isNotNull(session, "sign up request must have a valid session");
				
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("accessToken", fbToken);
				Authenticator.this.requester.post("login/facebook/signup", params, session, new ResponseCallback() {
					@Override public final void onSuccess(final WebResponse response) {
						final Session state = Authenticator.parseSession(response, LoginProvider.FACEBOOK, fbToken);
						this.sessionCallback.onSuccess(state);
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
		};
	}
	

	/**
	 * Reads userId and sessionToken from the response and asserts that both are non-empty. If
	 * getString throws ResponseParseException, session stays null, so null is returned unless
	 * NPAssert.fail ends the call itself.
	 */
	public final static Session parseSession(final WebResponse responseJson, final LoginProvider type, final String fbToken) {
		Session session = null;
		
		try {
			final String nextpeerUserId = responseJson.getString("userId");
			final String sessionHandle = responseJson.getString("sessionToken");
			NPAssert.isStringNotEmpty(nextpeerUserId, "invliad user id from server");
			NPAssert.isStringNotEmpty(sessionHandle, "invalid session token from server");
			session = new Session(nextpeerUserId, sessionHandle, type, fbToken);
		} catch (ResponseParseException ex) {
			NPAssert.fail("Failed to parse server session response content: " + responseJson + " , error: " + ex);
		}

		return session;
	}
}
