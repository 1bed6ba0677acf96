/*
 * Second step of a credentials change, run when the session manager completes the queued session
 * callback. On success it sets credentialChangeRunning and starts the change, with
 * CredentialChangeFinisher waiting for the result. On error it clears the pending flag on the UI
 * thread and reports the error.
 */
package com.pelverix.android.session;

import com.pelverix.android.open.NPAssert;

final class CredentialChangeCallback implements Backend.VoidCallback{

    final CredentialChangeTask parent;

    CredentialChangeCallback(final CredentialChangeTask parent) {
        this.parent=parent;
    }

    @Override
    public void onError(final BackendException error) {
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                parent.facade.changeRequestPending = false;
                parent.callback.onError(error);
            }
        });
    }

    @Override
    public void onSuccess(Void result) {
        NPAssert.isFalse(parent.facade.credentialChangeRunning, "Not allowed to run more then one credentials change action at a time");
        // While this flag is set, SessionFacade reports no valid session and getSession returns
        // null.
        parent.facade.credentialChangeRunning = true;
        parent.facade.sessionManager.changeCredentials(parent.credentialChange, new CredentialChangeFinisher(this));
    }
}
