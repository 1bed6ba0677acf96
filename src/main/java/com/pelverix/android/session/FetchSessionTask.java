/*
 * Background runnable from SessionFacade.fetchSession: it registers a SessionResultForwarder with
 * the session manager so the caller hears the result on the UI thread.
 */
package com.pelverix.android.session;

final class FetchSessionTask implements Runnable{

    final SessionFacade facade;
    final Backend.VoidCallback callback;
    FetchSessionTask(final SessionFacade sessionFacade,Backend.VoidCallback callback) {
        facade=sessionFacade;
        this.callback= callback;
    }

    @Override
    public void run() {
        facade.sessionManager.addSessionCallback(new SessionResultForwarder(this));
    }
}
