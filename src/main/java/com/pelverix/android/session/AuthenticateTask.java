/*
 * Background runnable built by SessionFacade.authenticate: it hands the token to the session
 * manager's resetPassword, and AuthResultForwarder carries the answer back to the UI thread.
 */
package com.pelverix.android.session;

final class AuthenticateTask implements Runnable{

    final String token;
    final SessionFacade.AuthCallback callback;
    final SessionFacade facade;
 
    AuthenticateTask(SessionFacade facade,final String token,final SessionFacade.AuthCallback callback){
        this.facade=facade;
        this.token=token;
        this.callback=callback;
    }

    @Override
    public void run() {
        facade.sessionManager.resetPassword(token,new AuthResultForwarder(this));
    }
}
