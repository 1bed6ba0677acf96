/*
 * Drives the device and user session lifecycle on the background thread. A device/awake request
 * obtains a device token, and a user session is then restored from the encrypted store or obtained
 * through credential changes. State changes only through setState, and reaching
 * SESSION_ESTABLIHED, AWAKE_FAILED or NOT_INITALIZED releases queued session callbacks. The
 * constructor reads stored details, initialize starts the first awake, and changeCredentials,
 * logout and handleError change the session. Awake results flow through
 * DeviceAwakeRequestCallback, then DeviceAwakeRetry, then DeviceAwakeCallback.
 */
package com.pelverix.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.pelverix.android.NextpeerFacebookBridge;
import com.pelverix.android.NextpeerFacebookSession;
import com.pelverix.android.common.BuildInfo;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.events.SignedOutEvent;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLogPrefixWrapper;
import com.pelverix.android.session.SessionFacade.AuthCallback;
import com.pelverix.android.session.Backend.VoidCallback;
import com.pelverix.android.b.api.RequestHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class SessionManager implements RequestHandler
{
    /**
     * A normal start runs NOT_INITALIZED, then AWAKE_IN_PROGRESS, then AWAKE_REQUEST_RUNNING,
     * which returns to AWAKE_IN_PROGRESS on each response. It ends in AWAKE_SUCCESSFUL,
     * SESSION_ESTABLIHED or AWAKE_FAILED. CHANGING_CREDENTIALS lasts while a credential change
     * waits and is applied.
     */
    enum State
    {
        NOT_INITALIZED,
        AWAKE_IN_PROGRESS,
        AWAKE_REQUEST_RUNNING,
        AWAKE_SUCCESSFUL,
        AWAKE_FAILED,
        SESSION_ESTABLIHED,
        CHANGING_CREDENTIALS,
    }
    
    public static interface SessionCallback extends Callback<Session, WebException>
    { }
    
    /**
     * One credential operation, such as the registration supplied by the Authenticator. apply
     * reports a new session, or null for sign-out, to the callback.
     */
    public static interface CredentialChange
    {
        public abstract void apply(Session currentSession, SessionCallback callback);
    }
    
    public static interface SessionChangeListener extends ChangeListener<Session>
    { }
    
    final NPLogPrefixWrapper log = new NPLogPrefixWrapper(this);
    
    final private int maxAwakeRetries = 3, retryDelayMs = 1000;
    
    final private DeviceInfo deviceData;
    
    final BackendThreads executor;
    
    final Context context;
    WebConnector webConnector;
    /**
     * Current user session. Outside callers should read it through getSession, which hides it
     * unless the state is SESSION_ESTABLIHED.
     */
    Session session = null;
    private State state;
    /**
     * Base URL and device token. It is first set by the constructor's posted task and replaced
     * after each successful awake.
     */
    ConnectionDetails credentials;
    /**
     * Created in initialize; it supplies the registration change used after an awake that finds no
     * stored session.
     */
    Authenticator sessionRequester;
    
    final private List<SessionChangeListener> sessionListeners = new ArrayList<SessionChangeListener>();
    /**
     * Waiters for a session outcome; the list is emptied each time notifySessionCallbacks runs.
     */
    final List<VoidCallback> sessionCallbacks = new ArrayList<VoidCallback>();
    final EncryptedSessionStore credentialStore;
    
    final NextpeerFacebookBridge facebookBridge;
    
    /**
     * Set by resumeAwake and read by DeviceAwakeRetry to limit retries.
     */
    boolean awakeAborted = false;
    
    public SessionManager(Context context, DeviceInfo deviceDatas, BackendThreads executor, EncryptedSessionStore credentialStore, NextpeerFacebookBridge bridge)
    {
        NPAssert.isNotNull(executor, "session manager neeeds a BG handler to work");
        NPAssert.isNotNull(deviceDatas, "Must have a device data");
        
        this.context = context;
        this.executor = executor;
        this.credentialStore = credentialStore;
        this.deviceData = deviceDatas;
        facebookBridge = bridge;
        
        credentials = null;
        session = null;
        state = State.NOT_INITALIZED;
        
        ConnectionDetails details = credentialStore.loadConnectionDetails();
        Session storedSession = credentialStore.loadSession();
        
        // Stored details are dropped, together with the stored session, when they are missing or
        // when their base URL differs from the build's, for example details saved against another
        // server. The device token then starts as null, and the next awake supplies one.
        boolean baseUrlChanged = details == null || details.getBaseUrl() == null || details.getBaseUrl().compareTo(BuildInfo.getBaseUrl()) != 0;
        if (baseUrlChanged)
        {
            credentialStore.clearConnectionDetails();
            credentialStore.clearSession();
            
            details = new ConnectionDetails(BuildInfo.getBaseUrl(), null);
            storedSession = null;
        }
        
        // A stored Facebook session is kept only if a bridge exists, the session has a token, and
        // that token equals the bridge's current access token.
        if (storedSession != null && storedSession.getAccountType() == LoginProvider.FACEBOOK)
        {
            NPAssert.isSame(storedSession.getAccountType(), LoginProvider.FACEBOOK, "can validate only facebook sessions");
            boolean tokenValid = facebookBridge == null ? false : (storedSession.getFacebookToken() != null );
            if (tokenValid)
            {
                NextpeerFacebookSession facebookSession = facebookBridge.getCurrentSession();
                if (facebookSession == null || facebookSession.getAccessToken() == null
                        || storedSession.getFacebookToken().compareTo(facebookSession.getAccessToken()) != 0)
                {
                    tokenValid = false;
                }
            }
            if (tokenValid == false)
            {
                log.d("Facebook session " + storedSession + " is no longer valid");
                // Only the stored session is cleared; the connection details and device token
                // stay.
                credentialStore.clearSession();
            }
        }
        
        final ConnectionDetails connectionDetails = details;
        
        // Until this task runs, credentials stays null and getToken returns null.
        this.executor.postBackground(new Runnable()
        {
            public final void run()
            {
                NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
                credentials = connectionDetails;
                credentialStore.saveConnectionDetails(credentials);
            }
        });
    }
    
    /**
     * Must be called once, with a non-null connector. The work is posted, so the assignment and
     * the first awake, which runs without a callback, happen on the background thread after the
     * constructor's posted task.
     */
    final void initialize(final WebConnector connector)
    {
        NPAssert.isNotNull(connector, "cannot initialize with null web connector");
        
        executor.postBackground(new Runnable()
        {
            public final void run()
            {
                NPAssert.isNull(webConnector, "cannot initialize  session manager more then once");
                webConnector = connector;
                sessionRequester = new Authenticator(executor, connector);
                // run first awake
                deviceAwake(null);
            }
        });
    }
    
    /**
     * Starts a fresh awake sequence from NOT_INITALIZED or AWAKE_FAILED. The stored session is
     * loaded once here and shared by the retry wrapper and the outcome handler, so every retry
     * sends the same session.
     */
    private void deviceAwake(final AwakeCallback callback)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        NPAssert.isTrue(getState() == State.NOT_INITALIZED || getState() == State.AWAKE_FAILED, "bad state " + getState() + " to start device awake");
        
        setState(State.AWAKE_IN_PROGRESS);
        Session thatSession = credentialStore.loadSession();
        
        Callback<SessionInfo, WebException> sessionCallback = new DeviceAwakeCallback(this, thatSession, callback);
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        NPAssert.isNotNull(sessionCallback, "Perform Device Awake only with callback");
        performDeviceAwake(thatSession, new DeviceAwakeRetry(this, sessionCallback, thatSession));
    }
    
    /**
     * Sends one device/awake request and requires AWAKE_IN_PROGRESS. DeviceAwakeRequestCallback
     * restores that state on each response, so DeviceAwakeRetry can call this method again.
     */
    void performDeviceAwake(final Session sessionToo, Callback<SessionInfo, WebException> sessionCallback)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        NPAssert.isNotNull(sessionCallback, "Perform Device Awake request only with callback");
        NPAssert.isSame(getState(), State.AWAKE_IN_PROGRESS, "can run only one device awake at time");
        
        setState(State.AWAKE_REQUEST_RUNNING);
        
        webConnector.post("device/awake", getDeviceParams(), sessionToo, new DeviceAwakeRequestCallback(this, sessionCallback));
    }
    
    /**
     * Single entry point for state changes. Setting the current state again is a logged no-op and
     * releases no callbacks.
     */
    void setState(State newState)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        if (newState == state)
        {
            log.d("got set state request that changes nothing( " + newState + " )");
            return;
        }
        
        log.d("got state change request " + getState() + " -> " + newState);
        
        state = newState;
        
        // These are the states that decide a waiter's outcome: success for SESSION_ESTABLIHED, an
        // error for the other two.
        if (state == State.SESSION_ESTABLIHED || state == State.AWAKE_FAILED || state == State.NOT_INITALIZED)
        {
            notifySessionCallbacks();
        }
    }
    
    final void addSessionListener(SessionChangeListener listener)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        
        sessionListeners.add(listener);
    }
    
    /**
     * Queues a callback for the next outcome. When the session is already established, the
     * callback is released at once. Otherwise it waits for the next notifying state change, even
     * if the current state is AWAKE_FAILED.
     */
    final void addSessionCallback(VoidCallback callback)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        log.d("got session aquistion finished callback");
        sessionCallbacks.add(callback);
        if (getState() == State.SESSION_ESTABLIHED)
        {
            // already sessio nestablished -> just call back
            notifySessionCallbacks();
        }
    }
    
    /**
     * DeviceAwakeCallback uses this to decide whether a successful awake without a stored session
     * should start registration at once.
     */
    boolean hasSessionCallbacks()
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        return sessionCallbacks.size() > 0;
    }
    
    private void notifySessionCallbacks()
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        
        // The outcome is decided when the posted task runs, not when it was posted. If the state
        // moved from SESSION_ESTABLIHED to CHANGING_CREDENTIALS in between, the waiters get an
        // error.
        executor.postBackground(new Runnable()
        {
            public final void run()
            {
                // Copying and clearing before calling out means a callback added from inside a
                // callback waits for the next notification instead of being called in this loop.
                List<VoidCallback> callbacks = new ArrayList<VoidCallback>(sessionCallbacks);
                sessionCallbacks.clear();
                BackendException failure = getState() == State.SESSION_ESTABLIHED ? null : new BackendException(
                        "Failed to establish session, current state - " + getState());
                for (VoidCallback callback : callbacks)
                {
                    if (failure != null)
                    {
                        callback.onError(failure);
                    }
                    else
                    {
                        callback.onSuccess(null);
                    }
                }
            }
        });
    }
    
    /**
     * The change waits until the connector is idle, so no queued request runs while credentials
     * are replaced. While waiting, handleError does not log out. previousState is restored if
     * the change fails.
     */
    final void changeCredentials(final CredentialChange change, final SessionFacade.SessionCallback callback)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        NPAssert
                .isTrue(getState() == State.SESSION_ESTABLIHED || getState() == State.AWAKE_SUCCESSFUL,
                        "cannot run credential changes if not onstates session esstablished or awake success");
        
        // Captured before the switch, so CredentialChangeFinish can restore it on failure and can
        // tell a sign-out from an unexpected null session.
        final State previousState = getState();
        setState(State.CHANGING_CREDENTIALS);
        log.d("running credentials change - waiting for empty queue");
        
        webConnector.runWhenIdle(new CredentialChangeFinish(this, change, previousState, callback));
    }
    
    final State getState()
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        return state;
    }
    
    /**
     * Drops the user session but keeps the device token in credentials, so later requests still
     * identify the device.
     */
    final void logout()
    {
        log.d("Log out - purging local credentials.");
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        
        // Setting NOT_INITALIZED first fails any waiting session callbacks before the session is
        // cleared.
        setState(State.NOT_INITALIZED);
        if (session != null && session.getAccountType() == LoginProvider.FACEBOOK)
        {
            NPAssert.isSame(session.getAccountType(), LoginProvider.FACEBOOK, "can destroy only facebook sessions");
            if (facebookBridge == null)
            {
                log.e("Trying to log out a Facebook user when no Facebook bridge given");
            }
            else
            {
                // destroy it iff same
                NextpeerFacebookSession facebookSession = facebookBridge.getCurrentSession();
                // Only the bridge's session that holds this user's token is destroyed, so a
                // Facebook login the bridge has since replaced is left alone.
                if (facebookSession != null && facebookSession.getAccessToken().compareTo(session.getFacebookToken()) == 0)
                {
                    facebookBridge.destroyCurrentFacebookSession();
                }
            }
        }
        
        credentialStore.clearSession();
        session = null;
        // Listeners receive null to mean signed out.
        notifySessionChanged(null);
        
        // The event is posted on the UI thread after local state is already cleared.
        executor.postUi(new Runnable()
        {
            @Override
            public void run()
            {
                EventBus.getDefault().post(new LogoutEvent());
            }
        });
    }
    
    /**
     * Requires SESSION_ESTABLIHED, so callers set the state first. The session is persisted before
     * listeners are told about it.
     */
    void setSession(Session newSession)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        NPAssert.isSame(getState(), State.SESSION_ESTABLIHED, "allowed to set when session is established");
        NPAssert.isNotNull(newSession, "new session can't be null, to logout, use logout explicitly");
        log.d("session change " + session + " -> " + newSession);
        session = newSession;
        credentialStore.saveSession(newSession);
        notifySessionChanged(session);
    }
    
    private void notifySessionChanged(Session newSession)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        
        // Listeners run synchronously on the background thread, in the order they were added.
        for (SessionChangeListener listener : sessionListeners)
        {
            listener.onChanged(newSession);
        }
    }
    
    /**
     * Builds the device/awake body. Text values are sent only when non-empty. Pixel density, width
     * and height are always put. androidApiLevel comes from BuildInfo.
     */
    private Map<String, Object> getDeviceParams()
    {
        NPAssert.isNotNull(deviceData, "cant send awake with out data about device");
        
        Map<String, Object> params = new HashMap<String, Object>();
        
        String data = deviceData.getModel();
        if (!TextUtils.isEmpty(data))
        {
            params.put("model", data);
        }
        data = deviceData.getManufacturer();
        if (!TextUtils.isEmpty(data))
        {
            params.put("manufacturer", data);
        }
        Object numericData = deviceData.getPixelDensity();
        params.put("pixelDensity", numericData);
        
        numericData = deviceData.getPixelWidth();
        params.put("pixelWidth", numericData);
        
        numericData = deviceData.getPixelHeight();
        params.put("pixelHeight", numericData);
        
        data = deviceData.getOsVersion();
        if (!TextUtils.isEmpty(data))
        {
            params.put("osVersion", data);
        }
        
        data = deviceData.getMacAddress();
        if (!TextUtils.isEmpty(data))
        {
            params.put("macAddress", data);
        }
        
        params.put("androidApiLevel", BuildInfo.sdkVersion);
        
        data = deviceData.getAndroidId();
        if (!TextUtils.isEmpty(data))
        {
            params.put("androidId", data);
        }
        
        data = deviceData.getSerialId();
        if (!TextUtils.isEmpty(data))
        {
            params.put("serialId", data);
        }
        
        data = deviceData.getSimNumber();
        if (!TextUtils.isEmpty(data))
        {
            params.put("simNumber", data);
        }
        
        return params;
    }
    
    @Override
    final public Session getSession()
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        if (getState() == State.SESSION_ESTABLIHED)
        {
            return session;
        }
        else
        {
            log.i("got credentials request while not in session established");
            return null;
        }
    }
    
    /**
     * Asks the bridge for email and user_friends. The result reaches end only through
     * FacebookSessionCallback, which requires the email permission.
     */
    final public void requestFacebookSession(final NextpeerFacebookBridge.OnFacebookRequestFinished end)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(end, "Get Facebook session only with callback");
        NPAssert.isNotNull(facebookBridge, "cant get token without a bridge");
        final String[] requiredPermissions = new String[] { "email", "user_friends" };
        NextpeerFacebookBridge.OnFacebookRequestFinished wrap = new FacebookSessionCallback(SessionManager.this, end, requiredPermissions);
        facebookBridge.requestFacebookSessionWithPermissions(requiredPermissions, wrap);
    }
    
    /**
     * The request is posted with a null session, so it carries no user session.
     */
    final void resetPassword(final String email, final AuthCallback callback)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(callback, "Reset password only with callback");
        
        final Map<String, Object> sentParams = new HashMap<String, Object>();
        sentParams.put("email", email);
        
        webConnector.post("login/reset", sentParams, null, new PasswordResetCallback(this, email, callback));
    }
    
    /**
     * Sets awakeAborted, which gives a running retry sequence one extra attempt and makes any
     * later sequence report its first failure. From AWAKE_FAILED or NOT_INITALIZED it starts a new
     * awake, whose success may start registration via ReawakeCallback. From AWAKE_SUCCESSFUL it
     * starts registration directly. In other states only the flag changes.
     */
    final void resumeAwake()
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        NPAssert.isNotNull(webConnector, "session manager must be initialized before use");
        awakeAborted = true;
        if (getState() == State.AWAKE_FAILED || getState() == State.NOT_INITALIZED)
        {
            deviceAwake(new ReawakeCallback(this));
        }
        else if (getState() == State.AWAKE_SUCCESSFUL)
        {
            changeCredentials(sessionRequester.register(), null);
        }
    }
    
    public final boolean hasFacebookBridge()
    {
        return facebookBridge != null;
    }
    
    /**
     * Unlike most methods here, it does not assert the background thread.
     */
    public final NextpeerFacebookSession getFacebookSession()
    {
        NPAssert.isTrue(hasFacebookBridge(), "can't get current facebook session without the facebook bridge");
        return facebookBridge.getCurrentSession();
    }
    
    /**
     * Returns the device token. It is null until the constructor's posted task sets credentials,
     * and stays null after a base URL reset until an awake succeeds.
     */
    @Override
    final public String getToken()
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        if (credentials == null)
        {
            return null;
        }
        return credentials.getDeviceId();
    }
    
    /**
     * Handles authorization failures. During CHANGING_CREDENTIALS it returns true and changes
     * nothing. Otherwise it cancels all queued requests, logs out, posts SignedOutEvent on the UI
     * thread after the LogoutEvent that logout posts, and returns false.
     */
    @Override
    final public boolean handleError(final String url, final Map<String, Map<String, Object>> requestMap, WebException e)
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        if (getState() == State.CHANGING_CREDENTIALS)
        {
            // just don't log out (no matter what reason)
            return true;
        }
        else
        {
            log.e("Got authorization failure (" + e + ") for url " + url + " with parameters " + requestMap);
            webConnector.cancelAll();
            logout();
            executor.postUi(new Runnable()
            {
                @Override
                public void run()
                {
                    EventBus.getDefault().post(new SignedOutEvent());
                }
            });
            return false;
        }
    }
    
    /**
     * Returns the raw session field with no state check, unlike getSession.
     */
    final Session getCurrentSession()
    {
        NPAssert.isTrue(executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        return session;
    }
    
    /**
     * Outcome of an awake sequence started by deviceAwake; success carries no value.
     */
    interface AwakeCallback extends Callback<Void, BackendException>
    {
    }
}
