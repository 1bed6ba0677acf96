/*
 * Background runnable from SessionFacade.requestFacebookData. It asks the session manager for a
 * Facebook session and routes the answer through FacebookResultForwarder to the UI thread.
 */
package com.pelverix.android.session;

import com.pelverix.android.NextpeerFacebookBridge;

final class FacebookDataTask implements Runnable{

    final SessionFacade facade;
    final NextpeerFacebookBridge.OnFacebookRequestFinished callback;

    FacebookDataTask(final SessionFacade facade,NextpeerFacebookBridge.OnFacebookRequestFinished callback) {
        this.facade=facade;
        this.callback=callback;
    }

    @Override
    public void run() {
        facade.sessionManager.requestFacebookSession(new FacebookResultForwarder(this));
    }

}
