/*
 * After a resumed device awake succeeds, starts registration, but only while the state is still
 * AWAKE_SUCCESSFUL. An established state, or one already changing credentials, is left alone.
 * Errors are dropped.
 */
package com.pelverix.android.session;

final class ReawakeCallback implements SessionManager.AwakeCallback
{
    final SessionManager sessionManager;
    
    ReawakeCallback(SessionManager parent)
    {
        sessionManager = parent;
    }
    
    @Override
    public void onError(BackendException e)
    {
    }
    
    @Override
    public void onSuccess(Void result)
    {
        // This check also prevents a second changeCredentials call after DeviceAwakeCallback has
        // already started one; that call would fail its state assertion.
        if (sessionManager.getState() == SessionManager.State.AWAKE_SUCCESSFUL)
        {
            sessionManager.changeCredentials(sessionManager.sessionRequester.register(), null);
        }
    }
}
