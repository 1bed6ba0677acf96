package com.pelverix.android.session;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.AccountManager.AuthCallback;

/**
 * Any response body is ignored and success passes null. The cast assumes the connector reports
 * only WebException; any other type throws ClassCastException.
 */
final class PasswordResetCallback implements WebConnector.ResponseCallback
{
    final AuthCallback callback;
    
    final String email;
    
    final SessionManager sessionManager;
    
    PasswordResetCallback(SessionManager parent, String emailString, AuthCallback end)
    {
        sessionManager = parent;
        email = emailString;
        callback = end;
    }
    
    @Override
    public void onError(BackendException eIn)
    {
        WebException e = (WebException) eIn;
        NPLog.e("Password reset for " + email + " failed.");
        callback.onError(e);
    }
    
    @Override
    public void onSuccess(Object objectIn)
    {
        NPLog.d("Password reset for email " + email);
        callback.onSuccess(null);
    }
}
