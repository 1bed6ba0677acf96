/*
 * Adds retries to device/awake failures before the outcome reaches the wrapped callback. Each
 * failure without a server display message re-posts performDeviceAwake with this same object, so
 * the attempt counter and the local flag persist across requests. Success passes straight through.
 */
package com.pelverix.android.session;

import android.text.TextUtils;

final class DeviceAwakeRetry implements Callback<SessionInfo, WebException>
{
    final Callback<SessionInfo, WebException> callback;
    
    final Session session;
    
    final SessionManager sessionManager;
    
    /**
     * Snapshot of the manager's flag taken at construction. If it is already set, the first
     * failure is reported with no retry.
     */
    private boolean awakeAborted;
    
    /**
     * Counts failures. Without a resume, failures 1 and 2 are retried and failure 3 is reported,
     * so at most three requests run.
     */
    private int attempts;
    
    DeviceAwakeRetry(SessionManager parent, Callback<SessionInfo, WebException> callback, Session sessionInfo)
    {
        sessionManager = parent;
        this.callback = callback;
        session = sessionInfo;
        attempts = 0;
        awakeAborted = sessionManager.awakeAborted;
    }
    
    @Override
    public void onError(WebException e)
    {
        sessionManager.log.e("device/awake failed, error is: " + e);
        // A display message is meant for the user, so it is reported at once without a retry and
        // without counting.
        if (!TextUtils.isEmpty(e.getNextpeerDisplayMessage()))
        {
            callback.onError(e);
            return;
        }
        
        attempts++;
        if (awakeAborted)
        {
            callback.onError(e);
            return;
        }
        if (sessionManager.awakeAborted)
        {
            // a resume was requested meanwhile - allow one more attempt
            awakeAborted = true;
        }
        else if (attempts == 3)
        {
            callback.onError(e);
            return;
        }
        
        sessionManager.executor.postBackgroundDelayed(new Runnable()
        {
            public void run()
            {
                sessionManager.performDeviceAwake(session, DeviceAwakeRetry.this);
            }
        });
    }
    
    @Override
    public void onSuccess(SessionInfo sessionInfoIn)
    {
        sessionManager.log.d("device/awake completed successfully");
        
        callback.onSuccess(sessionInfoIn);
    }
}
