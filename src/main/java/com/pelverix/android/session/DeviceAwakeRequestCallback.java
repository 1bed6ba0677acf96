/*
 * Adapts the raw device/awake response into a SessionInfo for the next callback in the chain. The
 * deviceId becomes the token. performAutoRegister is true unless the response carries an explicit
 * 0, because the default of 1 is non-zero.
 */
package com.pelverix.android.session;

import com.pelverix.android.network.WebResponse;

/**
 * Resets AWAKE_IN_PROGRESS on both outcomes, as performDeviceAwake needs for a retry.
 */
final class DeviceAwakeRequestCallback implements WebConnector.ResponseCallback
{
    final Callback<SessionInfo, WebException> callback;
    
    final SessionManager sessionManager;
    
    DeviceAwakeRequestCallback(SessionManager parent, Callback<SessionInfo, WebException> sessionCallback)
    {
        sessionManager = parent;
        callback = sessionCallback;
    }
    
    @Override
    public void onError(WebException e)
    {
        sessionManager.setState(SessionManager.State.AWAKE_IN_PROGRESS);
        callback.onError(e);
    }
    
    @Override
    public void onSuccess(WebResponse data)
    {
        sessionManager.setState(SessionManager.State.AWAKE_IN_PROGRESS);
        // A missing deviceId yields a null token, which DeviceAwakeCallback still stores as the
        // device id.
        String token = data.getString("deviceId", null);
        String gpuBlacklist = data.getString("gpuBlacklist", null);
        boolean performAutoRegister = data.getInt("performAutoRegister", 1) != 0;
        long currentTime = data.getLong("currentTime");
        callback.onSuccess(new SessionInfo(token, currentTime, gpuBlacklist, performAutoRegister));
    }
}
