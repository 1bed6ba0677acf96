/*
 * Delivers the result of a Facebook session request to the callback held by FacebookDataTask.
 * Success and error are both posted to the UI thread through the facade's dispatcher.
 */
package com.pelverix.android.session;

import com.pelverix.android.NextpeerException;
import com.pelverix.android.NextpeerFacebookBridge;
import com.pelverix.android.NextpeerFacebookSession;

final class FacebookResultForwarder implements NextpeerFacebookBridge.OnFacebookRequestFinished{

    private final FacebookDataTask parent;

    FacebookResultForwarder(final FacebookDataTask parent) {
        this.parent=parent;
    }

    @Override
    public void onSuccess(final NextpeerFacebookSession session) {
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                // The session object is handed on unchanged, and it may be used only inside this
                // UI-thread callback.
                parent.callback.onSuccess(session);
            }
        });
    }

    @Override
    public void onError(final NextpeerException e) {
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                parent.callback.onError(e);
            }
        });
    }
}
