/*
 * Keeps the facade's cached session and device id in step with the session manager. On each change
 * it copies both into the facade and logs them, then posts a SessionChangedEvent to the default
 * EventBus from the UI thread.
 */
package com.pelverix.android.session;

import de.greenrobot.event.EventBus;
import com.pelverix.android.events.SessionChangedEvent;

final class CredentialsChangeListener implements SessionManager.SessionChangeListener {

    private final SessionInitTask parent;
    CredentialsChangeListener(final SessionInitTask parent) {
        this.parent = parent;
    }

    @Override
    public void onChanged(Session session) {
        // Both fields are written here before the event is posted, so UI subscribers read the new
        // values.
        parent.facade.session = session;
        parent.facade.deviceId = parent.facade.sessionManager.getToken();
        parent.facade.logger.d("Change credentials: " + parent.facade.session + " deviceId:" + parent.facade.deviceId);
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new SessionChangedEvent());
            }
        });
    }
}
