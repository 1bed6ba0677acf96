/*
 * Handles the sign-in attempt that SignUpCallback starts with the same credentials when sign-up
 * fails with error code 1. On failure it shows the sign-up error message it was built with, not a
 * sign-in error, and hides progress while leaving the dialog open. On success it reports CONFIRMED
 * and closes the dialog.
 */
package com.pelverix.android.ui.registration;

import android.view.View;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.BackendException;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.ui.common.ConfirmResults;

final class SignInFallbackCallback implements SessionFacade.SessionCallback {


	final SignUpDialog dialog;
	final String message;
	
	SignInFallbackCallback(SignUpDialog dialog, String message) {

		this.dialog = dialog;
		this.message = message;
	}
	
	@Override
	public void onError(BackendException e) {

		Analytics.logEvent("NPA_SIGN_UP_FAILED_SIGN_IN_PROCESS_FAILED");
		
		this.dialog.errorView.setText(this.message);
        this.dialog.errorView.setVisibility(View.VISIBLE);
        this.dialog.hideProgress();
	}

	@Override
	public void onSuccess(Void ignored) {
		
		Analytics.logEvent("NPA_SIGN_UP_FAILED_SIGN_IN_PROCESS_SUCCEED");
		
		this.dialog.hideProgress();
		// Success here skips the name-and-photo step and reports CONFIRMED directly.
		this.dialog.notifyResult(ConfirmResults.CONFIRMED);
		this.dialog.dismissDialog();
	}
}
