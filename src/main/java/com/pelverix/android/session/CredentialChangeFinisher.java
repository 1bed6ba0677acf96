/*
 * Final step of a credentials change. It clears credentialChangeRunning on whichever thread the
 * result arrives. Then, on the UI thread, it either reports the error and clears the pending flag,
 * or lets the facade reload settings before success is reported.
 */
package com.pelverix.android.session;

final class CredentialChangeFinisher implements SessionFacade.SessionCallback{

    private final CredentialChangeCallback parent;

    CredentialChangeFinisher(final CredentialChangeCallback parent) {
        this.parent=parent;
    }

    @Override
    public void onError(final BackendException error) {
        parent.parent.facade.credentialChangeRunning = false;
        parent.parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                parent.parent.facade.changeRequestPending = false;
                parent.parent.callback.onError(error);
            }
        });
    }

    @Override
    public void onSuccess(Void result) {
        parent.parent.facade.credentialChangeRunning = false;
        parent.parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                // The pending flag stays set on success; loadSettingsIfNeeded or
                // SettingsLoadCallback clears it when the change really ends.
                parent.parent.facade.loadSettingsIfNeeded(parent.parent.callback, parent.parent.reloadSettings);
            }
        });
    }
}
