/*
 * Carries the outcome of a fetchSession request back to the caller; both branches post to the UI
 * thread.
 */
package com.pelverix.android.session;

final class SessionResultForwarder implements Backend.VoidCallback{

    private final FetchSessionTask parent;

    SessionResultForwarder(final FetchSessionTask parent) {
        this.parent=parent;
    }

    @Override
    public void onError(final BackendException error) {
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                // The error object is handed on unchanged.
                parent.callback.onError(error);
            }
        });
    }

    @Override
    public void onSuccess(Void result) {
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                // Success always reaches the caller as null.
                parent.callback.onSuccess(null);
            }
        });
    }
}
