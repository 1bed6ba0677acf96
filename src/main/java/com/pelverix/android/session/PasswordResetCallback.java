/*
 * Reports the outcome of a login/reset request to an AuthCallback, logging the email address on
 * both outcomes.
 */
package com.pelverix.android.session;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.session.SessionFacade.AuthCallback;

/**
 * Any response body is ignored and success passes null.
 */
final class PasswordResetCallback implements WebConnector.ResponseCallback
{
    final AuthCallback callback;
    
    /**
     * Used only in the log lines.
     */
    final String email;
    
    final SessionManager sessionManager;
    
    PasswordResetCallback(SessionManager parent, String emailString, AuthCallback end)
    {
        sessionManager = parent;
        email = emailString;
        callback = end;
    }
    
    @Override
    public void onError(WebException e)
    {
        NPLog.e("Password reset for " + email + " failed.");
        // The WebException is passed through unchanged.
        callback.onError(e);
    }
    
    @Override
    public void onSuccess(WebResponse objectIn)
    {
        NPLog.d("Password reset for email " + email);
        callback.onSuccess(null);
    }
}
