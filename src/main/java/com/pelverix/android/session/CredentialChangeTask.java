/*
 * Background runnable started by SessionFacade.changeCredentials. It wakes the session manager and
 * queues a CredentialChangeCallback, so the requested change starts from that callback's success.
 * The callback and reload choice travel with it to later steps.
 */
package com.pelverix.android.session;

final class CredentialChangeTask implements Runnable{

    final SessionFacade facade;
    final SessionManager.CredentialChange credentialChange;
    final SessionFacade.SessionCallback callback;
    final boolean reloadSettings;

    CredentialChangeTask(final SessionFacade facade,SessionManager.CredentialChange credentialChange,SessionFacade.SessionCallback callback,boolean reloadSettings) {
        this.facade = facade;
        this.credentialChange=credentialChange;
        this.callback=callback;
        this.reloadSettings=reloadSettings;
    }

    @Override
    public void run() {
        facade.sessionManager.resumeAwake();
        facade.sessionManager.addSessionCallback(new CredentialChangeCallback(this));
    }
}
