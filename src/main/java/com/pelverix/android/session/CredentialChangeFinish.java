/*
 * Completes a credential change once the web connector reports it is idle. It applies the queued
 * CredentialChange to the manager's current session and turns the result into a state change. On
 * failure, the state captured before the change is restored. On success, a returned session is
 * installed as established, while a null session from an established state means sign-out and
 * triggers logout. The caller's optional callback is told last and receives null on success.
 */
package com.pelverix.android.session;

import com.pelverix.android.open.NPAssert;
import com.pelverix.android.session.SessionFacade.SessionCallback;

final class CredentialChangeFinish implements WebConnector.IdleCallback
{
    final SessionManager sessionManager;
    
    final SessionManager.CredentialChange change;
    
    /**
     * State the manager was in when changeCredentials was called; it is either SESSION_ESTABLIHED
     * or AWAKE_SUCCESSFUL, because changeCredentials asserts one of those.
     */
    final SessionManager.State previousState;
    
    final SessionCallback callback;
    
    CredentialChangeFinish(SessionManager parent, SessionManager.CredentialChange changeIn, SessionManager.State stateIn, SessionCallback end)
    {
        sessionManager = parent;
        change = changeIn;
        previousState = stateIn;
        callback = end;
    }
    
    @Override
    public void onFinish()
    {
        NPAssert.isTrue(sessionManager.executor.isOnBackgroundThread(), "Credential change requests must be processed on BG thread");
        
        sessionManager.log.d("running credentials change - running actual request");
        // The inner callback's assertions expect the change to report back on the background
        // thread, so apply must deliver its result there.
        change.apply(sessionManager.session, new SessionManager.SessionCallback()
        {
            public void onError(WebException e)
            {
                NPAssert.isTrue(sessionManager.executor.isOnBackgroundThread(), "Credential change requests must be processed on BG thread");
                
                // Restoring the earlier state leaves the manager usable: AWAKE_SUCCESSFUL, for
                // example, stays eligible for another changeCredentials call.
                sessionManager.setState(previousState);
                
                sessionManager.log.e("Failed to run credentials change request " + change + " due to " + e);
                if (callback != null)
                {
                    callback.onError(e);
                }
            }
            
            public void onSuccess(Session sessionIn)
            {
                NPAssert.isTrue(sessionManager.executor.isOnBackgroundThread(), "Credential change requests must be processed on BG thread");
                
                sessionManager.log.d("running credentials change - finished with sucsess");
                if (sessionIn != null)
                {
                    // The state must be set before setSession, which asserts SESSION_ESTABLIHED;
                    // this state change also releases waiting session callbacks with success.
                    sessionManager.setState(SessionManager.State.SESSION_ESTABLIHED);
                    sessionManager.setSession(sessionIn);
                }
                else if (previousState == SessionManager.State.SESSION_ESTABLIHED)
                {
                    // A null session from an established state is a sign-out, so logout clears the
                    // stored session and notifies listeners with null.
                    sessionManager.logout();
                }
                else
                {
                    NPAssert.fail("shouldn't be ever reached, because one cannot request signout, when there is no session");
                }
                
                if (callback != null)
                {
                    callback.onSuccess(null);
                }
            }
        });
    }
}
