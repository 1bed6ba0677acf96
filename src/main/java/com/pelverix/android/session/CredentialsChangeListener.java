package com.pelverix.android.session;

import event.bus.core.EventBus;
import com.pelverix.android.events.SessionChangedEvent;

final class CredentialsChangeListener implements SessionManager.SessionChangeListener<Session> {

    private final SessionInitTask parent;
    CredentialsChangeListener(final SessionInitTask parent) {
        this.parent = parent;
    }

    @Override
    public void onSessionChanged(Session session) {
        parent.facade.session = session;
        parent.facade.deviceId = parent.facade.sessionManager.getAuthToken();
        parent.facade.logger.d("Change credentials: " + parent.facade.session + " deviceId:" + parent.facade.deviceId);
        parent.facade.dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new SessionChangedEvent());
            }
        });
    }
}
