package com.pelverix.android;

/**
 * NextpeerFacebookBridge defines the interface for Facebook implementation required by Nextpeer
 *
 */
public interface NextpeerFacebookBridge {
    /**
     * Gets the current Facebook session, or <code>null</code> if user is not logged in
     * @see NextpeerFacebookSession
     * @return <code>NextpeerFacebookSession</code> instance or null if user is not logged in
     */
    NextpeerFacebookSession getCurrentSession();
    
    /**
     * Destroys the current Facebook session. This method should log out and clear the session for future requests
     */
    void destroyCurrentFacebookSession();
    
    /**
     * Request new Facebook session for the given permissions. <br/>
     * This method should first verify if user is logged in, and if so, take the existing
     * token and add it the given permissions. If a session in not currently open, this method should login the user or open
     * a new session.
     * In any case, the new instance of <code>NextpeerFacebookSession</code> should be returned via the given callback.
     * @param permissions The required permissions. Use <code>NextpeerFacebookSession</code> static fields for the permissions strings.
     * @param callback The callback that will be invoked when the request is done
     * @see NextpeerFacebookSession
     */
    void requestFacebookSessionWithPermissions(String[] permissions, OnFacebookRequestFinished callback);
    
    /**
     * Request new Facebook permissions for the given permissions. <br/>
     * @param permissions The required permissions. Use <code>NextpeerFacebookSession</code> static fields for the permissions strings.
     * @param callback The callback that will be invoked when the request is done
     * @see NextpeerFacebookSession
     */
    void requestFacebookPermissions(String[] permissions, OnFacebookRequestFinished callback);
    
     /**
     * This callback is called when a request to a current open session is completed
     * @see #requestFacebookSessionWithPermissions(String[], OnFacebookRequestFinished)
     */
    public interface OnFacebookRequestFinished {
        
        /**
         * Signals a successful Facebook session request. The session should contain
         * <br/>- A valid access token that will be used in Nextpeer requests.
         * <br/>- Array of permissions that are currently approved.
         * <br/> One of the permissions should be available for Nextpeer request to complete.
         * @param session The current Facebook session
         */
        void onSuccess(NextpeerFacebookSession session);
        
        /**
         * Signals a failure in a Facebook session request.
         * A session may have not been created for multiple reasons, such as: no INTERNET connectivity, user cancellation, etc.
         * Use the <code>exception</code> message to display to the end user.
         * @param exception The error
         */
        void onError(NextpeerException exception);
    }
}
