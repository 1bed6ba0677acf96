/*
 * Entry point the UI uses for session work. Request methods check that they run on the UI thread
 * and post a task to the background thread, and each task's forwarder posts the result back to the
 * UI thread. The constructor posts SessionInitTask, which fills the cached session and device id
 * and keeps them updated. Credential changes go through changeCredentials, which allows only one
 * at a time through changeRequestPending. credentialChangeRunning, set on the background thread
 * while a change runs, hides the session from readers.
 */
package com.pelverix.android.session;

import android.content.Context;
import android.util.Log;

import com.pelverix.android.NextpeerFacebookBridge;
import com.pelverix.android.NextpeerFacebookSession;
import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLogPrefixWrapper;
import com.pelverix.android.session2.UserManager;

@SuppressWarnings("RedundantIfStatement")
public final class SessionFacade {

    /**
     * Shared with every task and forwarder: postBackground and postUi move work between the two
     * threads.
     */
    final BackendThreads dispatcher;
    final SessionManager sessionManager;
    final NPLogPrefixWrapper logger;
    private final Authenticator requestFactory;
    final Context context;

    // modification of those fields is done only on the BG thread
    volatile boolean credentialChangeRunning = false;

    // read/write is done on all threads
    volatile Session session;
    volatile String deviceId;

    // this field should be changed only on the main thread
    boolean changeRequestPending;
    
    /**
     * These aliases fix the type parameters: authentication fails with WebException, and session
     * and credential operations fail with BackendException.
     */
    public interface AuthCallback extends Callback<Void, WebException> {}
    public interface SessionCallback extends Callback<Void, BackendException> {}
    public interface SignOutCallback extends CompletionListener {}

    public SessionFacade(BackendThreads dispatcher, SessionManager sessionManager, WebConnector web, Context context) {
        this.dispatcher = dispatcher;
        this.sessionManager = sessionManager;
        this.logger = new NPLogPrefixWrapper(this);
        this.requestFactory = new Authenticator(dispatcher, web);
        this.context = context;
        // Because this is posted from the constructor, session and deviceId stay null until the
        // background thread runs it. Until then the getters return null and isSessionValid returns
        // false.
        dispatcher.postBackground(new SessionInitTask(this));
    }

    public boolean isSessionValid() {
        // A session counts as valid only if it is loaded, its provider requires an account, and no
        // credential change is running.
        if (session == null || !session.getAccountType().getRequiresAccount() || credentialChangeRunning) {
            return false;
        } else {
            return true;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }
    
    public Session getSession(){
    	// Returns null while a change runs, even if a session is cached.
    	if(credentialChangeRunning){
    		return null;
    	}
    	return session;
    }

    public void fetchSession(Backend.VoidCallback callback) {
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        dispatcher.postBackground(new FetchSessionTask(this,callback));
    }

    public void requestFacebookData(final NextpeerFacebookBridge.OnFacebookRequestFinished callback) {
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        dispatcher.postBackground(new FacebookDataTask(this,callback));
    }

    private void changeCredentials(final SessionManager.CredentialChange credentialChange, final SessionCallback callback, boolean reloadSettings){
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        // The check comes before the flag is set, both on the UI thread, so a second call made
        // before the first change completes fails here.
        NPAssert.isFalse(changeRequestPending, "there can be only one pending change request");
        changeRequestPending = true;
        NPAssert.isNotNull(callback, "cannot have request change actions without callbacks");
        // reloadSettings travels through the task chain until it reaches loadSettingsIfNeeded.
        dispatcher.postBackground(new CredentialChangeTask(this,credentialChange,callback,reloadSettings));
    }

    public void authenticate(final String token, final AuthCallback callback) {
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        dispatcher.postBackground(new AuthenticateTask(this,token,callback));
    }

    /**
     * Only wakes the session manager on the background thread; this request has no callback and no
     * thread check.
     */
    public void reconnect(){
        dispatcher.postBackground(new Runnable() {
        	
            @Override
			public void run() {
				sessionManager.resumeAwake();
			}
            
        });
    }

    public void loginWithPassword(final String email, final String password, final SessionCallback callback) {
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        changeCredentials(new SignInChange(requestFactory, email, password),callback, true);
    }

    public void signUpWithPassword(final String email, final String password, final SessionCallback callback) {
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        changeCredentials(new SignUpChange(requestFactory, email, password),callback, true);
    }

    public void signOut(final SignOutCallback callback){
        // Sign-out passes false for reloadSettings, so on success loadSettingsIfNeeded clears the
        // pending flag and reports at once. Its error branch asserts a failure instead of
        // reporting.
        changeCredentials(new SignOutChange(requestFactory), new SessionCallback() {
            @Override
            public void onSuccess(Void result) {
                callback.onComplete();
            }

            @Override
            public void onError(BackendException error) {
                NPAssert.fail("Sign out request cannot fail");
            }
        }, false);
    }
    
	public void loginWithToken(final String facebookAccessToken,
			final SessionCallback callback) {
		// Like loginWithFacebook, but it uses a caller-supplied token and skips the bridge,
		// session and permission checks.
		changeCredentials(requestFactory.signInOrUpWithFacebook(facebookAccessToken), callback,true);
	}
	
	public boolean isFacebookSupported() {
        return sessionManager.hasFacebookBridge();
    }

    // this method must be called on the UI trhead
    public void loginWithFacebook(final SessionCallback callback) {
        NPAssert.isTrue(sessionManager.hasFacebookBridge(), "can't login to facebook without facebook registration support");
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        NextpeerFacebookSession facebookSession = sessionManager.getFacebookSession();
        // Both checks report the error on the UI thread before changeCredentials is reached, so a
        // failed check leaves no change pending.
        if (facebookSession == null){
            Log.e("Nextpeer","Error: Facebook session is empty. Make sure you followed the integration docs");
            callback.onError(new BackendException("Facebook session is empty"));
            return;
        }

        if (!facebookSession.hasEmailPermission()){
            Log.e("Nextpeer","Error: Facebook session doesn't contains the email permission. Make sure you followed the integration docs");
            callback.onError(new BackendException("Facebook session doesn't contain the email permission"));
            return;
        }

        changeCredentials(requestFactory.signInOrUpWithFacebook(facebookSession.getAccessToken()),  callback,true);
    }

    public void checkFacebookLogin(final SessionCallback callback){
        NPAssert.isTrue(sessionManager.hasFacebookBridge(), "can't login to facebook without facebook registration support");
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        Session current = session;
        // Success comes only from signing out a Facebook user; any other account, or no session,
        // is reported as an error.
        if (current == null || current.getAccountType() != LoginProvider.FACEBOOK){
            callback.onError(new BackendException("User is not logged in using facebook"));
        } else {
            signOut(new SignOutCallback() {
                @Override
                public void onComplete() {
                    callback.onSuccess(null);
                }
            });
        }
    }

    // called on the UI thread once a credentials change has finished; reloads the user settings when requested
    void loadSettingsIfNeeded(SessionCallback callback, boolean reloadSettings) {
        NPAssert.isOnUIThread("facade deals with calls on UI thread only");
        // Settings reload only when requested, a session is cached and a UserManager instance
        // exists; SettingsLoadCallback then finishes the change. Otherwise the pending flag is
        // cleared and success is reported here. For example, signOut passes false, so it takes
        // this second path.
        if (session != null && UserManager.getInstance() != null && reloadSettings) {
            UserManager.getInstance().loadSettings(true, new SettingsLoadCallback(this, callback));
            return;
        }
        changeRequestPending = false;
        callback.onSuccess(null);
    }

}
