/*
 * Runs on the background thread, posted by the SessionFacade constructor. It copies the current
 * session and device id into the facade, then registers CredentialsChangeListener to keep those
 * fields updated.
 */
package com.pelverix.android.session;

final class SessionInitTask implements Runnable {
    final SessionFacade facade;
    SessionInitTask(final SessionFacade facade) {
        this.facade = facade;
    }

    @Override
    public void run(){
        facade.session = facade.sessionManager.getCurrentSession();
        facade.deviceId = facade.sessionManager.getToken();
        facade.logger.d("Session hack: " + facade.session + " deviceId:" + facade.deviceId);
        facade.sessionManager.addSessionListener(new CredentialsChangeListener(this));
    }
}
