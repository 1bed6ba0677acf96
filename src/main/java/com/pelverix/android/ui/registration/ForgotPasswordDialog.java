/*
 * Builds the password-reset dialog. It inflates the layout, fills the title, description, hint and
 * button text from localized strings, prefills the email when setInitialEmail supplied one, and
 * wires the submit button to ForgotPasswordClickListener. The package-private emailField and
 * errorView are shared with that listener and with ForgotPasswordCallback, which read the input
 * and write error messages. The back button logs a cancel event and dismisses the dialog without
 * reporting any result. setInitialEmail has to be called before onCreateView for the prefill to
 * apply.
 */
package com.pelverix.android.ui.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.ui.common.BaseDialogFragment;

public final class ForgotPasswordDialog extends BaseDialogFragment {

	/**
	 * Reason attached to invalid-email analytics events. toString returns the short code, "1" for
	 * empty and "2" for invalid, instead of the constant's name, so IS_EMPTY.toString() logs "1".
	 */
	public static enum ErrorReason {

		IS_EMPTY("1"),
		INVALID_EMAIL("2"),
		;
		
		private final String code;
		
		private ErrorReason (String code) {
			
			this.code = code;
		}
		
		@Override
		public String toString() {
			
			return code;
		}
	}

	private Button submitButton;
	private ImageButton backButton;
	NPEditText emailField;
	TextView errorView;
	private TextView descriptionView;
	private String initialEmail;
	
	@Override
	protected String getScreenName() {
		
		return "ForgotPassword";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		this.setStyle(1, 16973834);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.np__dialog_forgot_password, container, false);
        
		TextView title = (TextView) view.findViewById(R.id.np__credentials_forgot_password_action_bar_title);
		title.setText(this.getResources().getString(R.string.np__credentials_forgot_password));
		
		this.descriptionView = (TextView) view.findViewById(R.id.np__credentials_email_form_title);
		this.descriptionView.setText(StringLookup.getFormatted(R.string.np__string_service_forgot_password_description_key));
		
		this.errorView = (TextView) view.findViewById(R.id.np__credentials_email_form_error);
		
		this.emailField = (NPEditText) view.findViewById(R.id.np__credentials_email_form_email_text_box);
		this.emailField.setHint(StringLookup.getFormatted(R.string.np__string_service_forgot_password_edit_text_key));
		// An empty or null initial email leaves the field blank, so only the hint shows.
		if (!TextUtils.isEmpty(this.initialEmail)) {
			
			this.emailField.setText(this.initialEmail);
		}
		
		this.submitButton = (Button)view.findViewById(R.id.np__credentials_email_form_action_button);
		this.submitButton.setText(StringLookup.getFormatted(R.string.np__string_service_forgot_password_button_key));
		this.submitButton.setOnClickListener(new ForgotPasswordClickListener(this));
		
		this.backButton = (ImageButton)view.findViewById(R.id.np__credentials_forgot_password_back_button);
		this.backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_CANCELLED");
				
				dismissDialog();
			}
		});

		this.focusAndShowKeyboard(this.emailField);
		
		// The inflated view is passed to the base class as the container argument, and the base
		// class's return value becomes the dialog's content.
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}
	
	@Override
	public void dismissDialog() {
		
		super.dismiss();
	}

	public void setInitialEmail(String initialEmail) {
		
		this.initialEmail = initialEmail;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// This is logged on every resume, so returning to the dialog from another screen logs
		// another display event.
		Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_DISPLAYED");
	}
}
