/*
 * Validates the email typed in ForgotPasswordDialog when the submit button is clicked. Only an
 * email that is non-empty and matches PatternValidator starts the reset request, which is handed a
 * ForgotPasswordCallback. Each rejected input logs a reason code, shows a localized error in the
 * dialog's error view and refocuses the field.
 */
package com.pelverix.android.ui.registration;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.common.PatternValidator;

final class ForgotPasswordClickListener implements OnClickListener {

	final ForgotPasswordDialog dialog;
	
	ForgotPasswordClickListener(ForgotPasswordDialog dialog) {
		
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {

		// Because of the trim, input made only of spaces counts as empty and logs reason "1"
		// instead of failing the pattern check.
		final String email = this.dialog.emailField.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {

			Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL", "reason", ForgotPasswordDialog.ErrorReason.IS_EMPTY.toString());
				
			this.dialog.errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_empty_email));
			this.dialog.errorView.setVisibility(View.VISIBLE);
			this.dialog.emailField.requestFocus();
			return;
		}
		if (!PatternValidator.matchesPattern(email)) {
			
			Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL", "reason", ForgotPasswordDialog.ErrorReason.INVALID_EMAIL.toString());
			
			this.dialog.errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_invalid_email));
			this.dialog.errorView.setVisibility(View.VISIBLE);
			this.dialog.emailField.requestFocus();
			return;
		}
		
		// Progress is shown before the request, and ForgotPasswordCallback hides it on both
		// outcomes.
		this.dialog.showProgress(R.string.np__string_service_forgot_password_status_reset);
		
		Backend.getInstance().getFacade().authenticate(email, new ForgotPasswordCallback(this));
	}
}
