/*
 * Turns a Facebook sign-in into a backend session for SignUpDialog. When the Facebook request
 * yields a session, its access token goes to loginWithToken, and the nested callback updates the
 * dialog with the outcome. On either failure path the dialog shows the exception's message, or a
 * localized default when that message is empty, and hides its progress indicator. Only a
 * successful token login reports CONFIRMED and dismisses the dialog.
 */
package com.pelverix.android.ui.registration;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.NextpeerException;
import com.pelverix.android.NextpeerFacebookBridge;
import com.pelverix.android.NextpeerFacebookSession;
import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.BackendException;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.ui.common.ConfirmResults;

final class FacebookSignInCallback implements NextpeerFacebookBridge.OnFacebookRequestFinished {

	final SignUpDialog dialog;
	
	FacebookSignInCallback(SignUpDialog dialog) {
		
		this.dialog = dialog;
	}
	
	@Override
	public void onSuccess(final NextpeerFacebookSession session) {

		// The Facebook session does not sign the user in by itself; its token must be exchanged
		// through the facade. The progress indicator shown by SignUpDialog stays up until the
		// nested callback runs.
		Backend.getInstance().getFacade().loginWithToken(session.getAccessToken(), new SessionFacade.SessionCallback() {
			
			@Override
			public void onSuccess(Void ignored) {
				
				dialog.hideProgress();
				
				Analytics.logEvent("NPA_SIGN_UP_WITH_FACBEOOK_PROCESS_SUCCEED");
				
				if (dialog.listener != null) {
					
					dialog.notifyResult(ConfirmResults.CONFIRMED);
				}
				
				dialog.dismissDialog();
			}
			
			@Override
			public void onError(BackendException ex) {

				NPLog.e("Failed to sign in using facebook access token due to " + ex);
				
				Analytics.logEvent("NPA_SIGN_UP_WITH_FACBEOOK_PROCESS_FAILED");
				
				String message = (ex == null) ? null : ex.getNextpeerDisplayMessage();
				if (TextUtils.isEmpty(message)) {

					message = StringLookup.getFormatted(R.string.np__string_service_signin_status_failed_label);
				}

				dialog.errorView.setText(message);
				dialog.errorView.setVisibility(View.VISIBLE);
				dialog.hideProgress();

				if (dialog.listener != null) {

					// FAILED is reported but the dialog stays open. notifyResult records only the
					// first result, so any later result from this dialog instance is dropped.
					dialog.notifyResult(ConfirmResults.FAILED);
				}
			}
		});
	}

	@Override
	public void onError(NextpeerException ex) {

		NPLog.e("Failed to sign in with facebook due to " + ex);
		
		Analytics.logEvent("NPA_SIGN_UP_WITH_FACBEOOK_PROCESS_FAILED");
		
		String message = ex.getNextpeerDisplayMessage();
		if (TextUtils.isEmpty(message)) {
			
			message = StringLookup.getFormatted(R.string.np__string_service_signin_status_failed_label);
		}

		this.dialog.errorView.setText(message);
		this.dialog.errorView.setVisibility(View.VISIBLE);
		// This path leaves the dialog open and reports no result to the listener, so the user can
		// still retry or cancel.
		this.dialog.hideProgress();
	}
}
