/*
 * Handles the backend reply to a password-reset request started by ForgotPasswordClickListener,
 * and reaches the ForgotPasswordDialog through the listener's dialog field. On failure it hides
 * progress and shows the backend's message, or a localized default when that message is empty. On
 * success it hides progress, posts a confirmation toast and dismisses the dialog.
 */
package com.pelverix.android.ui.registration;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.session.WebException;
import com.pelverix.android.ui.elements.ToastHelper;

import java.util.concurrent.Callable;

import bolts.Task;

final class ForgotPasswordCallback implements SessionFacade.AuthCallback {

	final ForgotPasswordClickListener listener;
	
	ForgotPasswordCallback(ForgotPasswordClickListener listener) {
		
		this.listener = listener;
	}
	
	@Override
	public void onError(WebException e) {

		final WebException webEx = (WebException) e;

		this.listener.dialog.hideProgress();

		String message = webEx.getNextpeerDisplayMessage();
		if (TextUtils.isEmpty(message)) {
			
			message = StringLookup.getFormatted(R.string.np__string_service_forgot_password_status_failed);
		}

		// ErrorReason.toString yields the short code, so this logs reason "2".
		Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL", "reason", ForgotPasswordDialog.ErrorReason.INVALID_EMAIL.toString());

		this.listener.dialog.errorView.setText(message);
		this.listener.dialog.errorView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSuccess(Void ignored) {

		Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_VALID_EMAIL");
		Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_APPROVED");
		
		this.listener.dialog.hideProgress();
		
		// show the success toast
		Task.call(new Callable<Void>() {
			
			@Override
			public Void call() {
				
				// Task.call with UI_THREAD_EXECUTOR queues this work onto the main thread instead
				// of running it inline. It can therefore run after dismissDialog below, and the
				// activity is looked up only when it runs.
				ToastHelper.showToast(listener.dialog.getActivity(), ToastHelper.ToastType.OTHER, null, StringLookup.getFormatted(R.string.np__string_service_forgot_password_status_success_label_key));
				
				return null;
			}
			
		}, Task.UI_THREAD_EXECUTOR);
		
		this.listener.dialog.dismissDialog();
	}
}
