/*
 * Callback that the web layer receives from CancellableRequest.getCallback. Each result is moved
 * to the UI thread and passed to the caller's callback only if the request has not been cancelled
 * by then.
 */
package com.pelverix.android.session;

import com.pelverix.android.network.WebResponse;

final class CancellableResponseCallback implements WebConnector.ResponseCallback {
    final CancellableRequest cancellable;
    final WebConnector.ResponseCallback callback;

    CancellableResponseCallback(final CancellableRequest cancellable, final WebConnector.ResponseCallback callback) {
        this.cancellable = cancellable;
        this.callback = callback;
    }

    @Override
    public void onError(final WebException webException) {
        cancellable.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                // The flag is read on the UI thread, where cancel() sets it, so a cancel made
                // before this task runs suppresses the error.
                if (cancellable.cancelled) {
                    return;
                }
                callback.onError(webException);
            }
        });
    }

    @Override
    public void onSuccess(final WebResponse webResponse) {
        cancellable.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                if (cancellable.cancelled) {
                    return;
                }
                callback.onSuccess(webResponse);
            }
        });
    }
}
