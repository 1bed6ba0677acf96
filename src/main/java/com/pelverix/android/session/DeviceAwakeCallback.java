/*
 * Handles the final outcome of the device awake chain, after retries are exhausted or one attempt
 * succeeds. On success it stores the returned device token with the existing base URL and hands
 * the info to the backend. It then moves to SESSION_ESTABLIHED with the stored session, or to
 * AWAKE_SUCCESSFUL without one, starting registration when session callbacks wait or the info is
 * marked cached. On error it shows any server display message and moves to AWAKE_FAILED, which
 * fails pending session callbacks. Either way, the optional AwakeCallback is posted to the
 * background queue, so it runs after this handler returns.
 */
package com.pelverix.android.session;

import android.text.TextUtils;
import android.widget.Toast;

import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLog;

final class DeviceAwakeCallback implements Callback<SessionInfo, WebException>
{
    final SessionManager.AwakeCallback awakeCallback;
    
    /**
     * Session loaded from the store when the awake started; null means there is no user session to
     * restore.
     */
    final Session session;
    
    final SessionManager sessionManager;
    
    DeviceAwakeCallback(SessionManager parent, Session sessionIn, SessionManager.AwakeCallback end)
    {
        sessionManager = parent;
        session = sessionIn;
        this.awakeCallback = end;
    }
    
    @Override
    public void onError(WebException e)
    {
        sessionManager.log.e("Failed to awake device due to " + e);
        String nextpeerDisplayMessage = e.getNextpeerDisplayMessage();
        if (! TextUtils.isEmpty(nextpeerDisplayMessage))
        {
            NPLog.sendErrorToConsoleInAnyCase(e.getNextpeerDisplayMessage());
            Toast.makeText(sessionManager.context, nextpeerDisplayMessage, Toast.LENGTH_LONG).show();
        }
        sessionManager.setState(SessionManager.State.AWAKE_FAILED);
        if (awakeCallback != null)
        {
            final WebException war = e;
            sessionManager.executor.postBackground(new Runnable()
            {
                public void run()
                {
                    awakeCallback.onError(war);
                }
            });
        }
    }
    
    @Override
    public void onSuccess(SessionInfo info)
    {
        NPAssert.isTrue(sessionManager.executor.isOnBackgroundThread(), "request handling must be done on BG thread");
        
        ConnectionDetails details = new ConnectionDetails(sessionManager.credentials.getBaseUrl(), info.token);
        NPAssert.isTrue(sessionManager.executor.isOnBackgroundThread(), "session manager performs all its operations on BG thread");
        // The new token replaces credentials, so getToken returns it for every later request.
        sessionManager.credentials = details;
        sessionManager.credentialStore.saveConnectionDetails(details);
        
        // set the session
        Backend.getInstance().setSession(info);
        if (session != null)
        {
            sessionManager.setState(SessionManager.State.SESSION_ESTABLIHED);
            sessionManager.setSession(session);
        }
        else
        {
            sessionManager.setState(SessionManager.State.AWAKE_SUCCESSFUL);
            if (sessionManager.hasSessionCallbacks() || info.cached)
            {
                // changeCredentials accepts AWAKE_SUCCESSFUL, so this call must follow the
                // setState above; afterwards the state is CHANGING_CREDENTIALS.
                sessionManager.changeCredentials(sessionManager.sessionRequester.register(), null);
            }
        }
        
        if (awakeCallback != null)
        {
            // Posting rather than calling directly lets ReawakeCallback see the state left by a
            // registration started above, such as CHANGING_CREDENTIALS, and skip a second one.
            sessionManager.executor.postBackground(new Runnable()
            {
                public void run()
                {
                    awakeCallback.onSuccess(null);
                }
            });
        }
    }
}
