/*
 * Relays the result of a background authenticate call to the caller's callback held by
 * AuthenticateTask. Each outcome is posted through the facade's dispatcher, so the caller's
 * callback runs on the UI thread.
 */
package com.pelverix.android.session;

final class AuthResultForwarder implements SessionFacade.AuthCallback{

    private final AuthenticateTask parent;

    AuthResultForwarder(final AuthenticateTask sessionFacade) {
        parent=sessionFacade;
    }

    @Override
    public void onError(final WebException webException) {
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                parent.callback.onError(webException);
            }
        });
    }

    @Override
    public void onSuccess(Void result) {
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                // The Void result is dropped, and the caller always receives success as null.
                parent.callback.onSuccess(null);
            }
        });
    }
}
