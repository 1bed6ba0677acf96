/*
 * Last step of a credential change that reloads settings. After a successful reload it reports
 * success on the UI thread and clears changeRequestPending. After a failure it clears the flag and
 * shows the dashboard launch failure dialog.
 */
package com.pelverix.android.session;

import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.session2.UserManager;

final class SettingsLoadCallback implements UserManager.SettingsCallback{

    private final SessionFacade facade;
    final SessionFacade.SessionCallback callback;

    SettingsLoadCallback(final SessionFacade facade, final SessionFacade.SessionCallback callback) {
        this.facade=facade;
        this.callback=callback;
    }

    @Override
    public void onSuccess() {
        facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                SettingsLoadCallback.this.callback.onSuccess(null);
                SettingsLoadCallback.this.facade.changeRequestPending = false;
            }
        });
    }

    @Override
    public void onFailure() {
        facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                SettingsLoadCallback.this.facade.changeRequestPending = false;
                // The caller's callback is not invoked on failure; the dialog, shown with the
                // facade's context, is the only outcome.
                NextpeerActivity.showDashboardLaunchFailedDialog(SettingsLoadCallback.this.facade.context);
            }
        });
    }

}
