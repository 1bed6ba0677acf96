/*
 * Wraps a Facebook session request so that the session it delivers has the email permission. If
 * the first session lacks email, the same permissions are requested once more. A second session
 * still without email becomes a BackendException. Errors at either step pass straight to the
 * wrapped callback.
 */
package com.pelverix.android.session;

import com.pelverix.android.NextpeerException;
import com.pelverix.android.NextpeerFacebookBridge;
import com.pelverix.android.NextpeerFacebookSession;

final class FacebookSessionCallback implements NextpeerFacebookBridge.OnFacebookRequestFinished
{
    final NextpeerFacebookBridge.OnFacebookRequestFinished finished;
    
    /**
     * Reused for the second request, so it asks for the same set as the first.
     */
    final String[] permissions;
    
    final SessionManager sessionManager;
    
    FacebookSessionCallback(SessionManager parent, NextpeerFacebookBridge.OnFacebookRequestFinished callback, String[] perms)
    {
        sessionManager = parent;
        finished = callback;
        permissions = perms;
    }
    
    @Override
    public void onSuccess(NextpeerFacebookSession token)
    {
        // the email permission is mandatory - ask for the permissions again if it is missing
        if (token.hasEmailPermission())
        {
            finished.onSuccess(token);
        }
        else
        {
            sessionManager.facebookBridge.requestFacebookPermissions(permissions, new NextpeerFacebookBridge.OnFacebookRequestFinished()
            {
                @Override
                public void onSuccess(NextpeerFacebookSession token)
                {
                    if (token.hasEmailPermission())
                    {
                        finished.onSuccess(token);
                    }
                    else
                    {
                        finished.onError(new BackendException("Gamelane needs the email permission to log you in"));
                    }
                }
                
                @Override
                public void onError(NextpeerException ex)
                {
                    finished.onError(ex);
                }
            });
        }
    }
    
    @Override
    public void onError(NextpeerException ex)
    {
        finished.onError(ex);
    }
}
