/*
 * Receives the result of signUpWithPassword for SignUpDialog. Success logs an event, opens the
 * name-and-photo step and then hides progress. Failure either retries as a sign-in or shows an
 * error. The email and password are kept only to pass to that retry.
 */
package com.pelverix.android.ui.registration;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.BackendException;
import com.pelverix.android.session.SessionFacade;

final class SignUpCallback implements SessionFacade.SessionCallback {

	final SignUpDialog dialog;
	final String email;
	final String password;
	
	SignUpCallback(SignUpDialog dialog, String email, String password) {
		
		this.dialog = dialog;
		this.email = email;
		this.password = password;
	}
	
	@Override
	public void onError(BackendException e) {

		final String message = e.getNextpeerDisplayMessage();
		// The code is an Integer and may be null; the null check below treats a reply without a
		// code as a plain failure.
		final Integer errorCode = e.getErrorCode();
		
		// The message is resolved before the branch because the retry path hands it to
		// SignInFallbackCallback, which shows it if the sign-in also fails. For example, with code
		// 1 and an empty backend message, that later error is the localized sign-up failure text.
		String backendErrorMessage = message;
        if (TextUtils.isEmpty(backendErrorMessage)) {

        	backendErrorMessage = StringLookup.getFormatted(R.string.np__string_service_signup_status_sign_up_failed);
        }

        // error code 1: try signing in with the same credentials instead
        if (errorCode != null && errorCode.intValue() == 1) {

    		Analytics.logEvent("NPA_SIGN_UP_FAILED_SIGN_IN_PROCESS_STARTED");
			
        	this.dialog.showProgress(R.string.np__string_service_signin_status_signing_in_label);
			Backend.getInstance().getFacade().loginWithPassword(this.email, this.password, new SignInFallbackCallback(this.dialog, backendErrorMessage));
        }
        else
        {
    		Analytics.logEvent("NPA_SIGN_UP_PROCESS_FAILED");
			
			this.dialog.errorView.setText(backendErrorMessage);
            this.dialog.errorView.setVisibility(View.VISIBLE);
            this.dialog.hideProgress();
        }
	}

	@Override
	public void onSuccess(Void ignored) {

		Analytics.logEvent("NPA_SIGN_UP_PROCESS_SUCCEED");
		
		this.dialog.showNameAndPhotoDialog();
		// Progress is hidden only after the next dialog has been requested.
		this.dialog.hideProgress();
	}
}
