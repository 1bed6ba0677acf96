/*
 * Presents the email-and-password sign-up form and coordinates the registration flow around it. A
 * click starts one of three paths: password sign-up through SignUpCallback, Facebook through
 * FacebookSignInCallback, or a switch to SignInDialog. Those callbacks write into the
 * package-private errorView, call showProgress and hideProgress, and finally report through
 * notifyResult. notifyResult forwards at most one result per instance to the listener, whatever
 * mix of confirm, fail, cancel or back press occurs. The title depends on the Origin passed in,
 * and that Origin is kept across recreation through saved state.
 */
package com.pelverix.android.ui.registration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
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
import com.pelverix.android.strings.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.common.DialogHost;
import com.pelverix.android.ui.common.PatternValidator;
import com.pelverix.android.ui.common.UiHelper;
import com.pelverix.android.ui.menu.PrivacyPolicyDialog;

import java.util.regex.Pattern;

public final class SignUpDialog extends BaseDialogFragment {

	/**
	 * Sign up listener - instances of this class will be notified when the sign up process has ended.
	 */
	public static interface SignUpListener {
		
		/**
		 * Called when the sign up process has finished.
		 * @param result one of the {@link ConfirmResults} values
		 */
		void onResult(int result);
	}
	
	private NPEditText emailField;
	private NPEditText passwordField;
	private NPButton signUpButton;
	private NPButton facebookButton;
	/**
	 * Package-private so the callback classes can show their messages here. It starts INVISIBLE,
	 * which keeps its layout space, and is set VISIBLE together with its text.
	 */
	TextView errorView;
	private Button signInLinkButton;
	private ImageButton cancelButton;
	private TextView titleView;
	private TextView privacyLink;
	private RegistrationLauncher.Origin titleMode;
	/**
	 * Set only by the constructor. The no-argument constructor leaves it null, and Android
	 * recreates fragments through that constructor, so a recreated instance reports results to no
	 * one.
	 */
	final SignUpListener listener;
	/**
	 * Set by the first notifyResult call; later calls return early, so the first result wins.
	 */
	private boolean finished = false;
	
	public SignUpDialog() {
		
		this(RegistrationLauncher.Origin.DEFAULT, null);
	}
	
	public SignUpDialog(RegistrationLauncher.Origin mode, SignUpListener listener) {

		this.titleMode = mode;
		this.listener = listener;
	}
	
	@Override
	protected String getScreenName() {
		
		return "SignUp";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		this.setStyle(1, 16973834);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.np__dialog_registration_signup, container, false);
        
		// The origin saved by onSaveInstanceState replaces the constructor value, because a
		// recreated instance starts from DEFAULT.
		if (savedInstanceState != null && savedInstanceState.containsKey("PAGE_TITLE_PREFIX")) {
			
			this.titleMode = (RegistrationLauncher.Origin) savedInstanceState.getSerializable("PAGE_TITLE_PREFIX");
		}
		
		this.titleView = (TextView) view.findViewById(R.id.np__credentials_email_password_form_title);
		this.titleView.setText(StringLookup.getFormatted(this.getExpectedSignUpArgument()));
		
		this.errorView = (TextView) view.findViewById(R.id.np__credentials_email_password_form_error);
		this.errorView.setVisibility(View.INVISIBLE);
		
		this.emailField = (NPEditText) view.findViewById(R.id.np__credentials_form_email_text_box);
		UiHelper.setFocusableOnTouch(this.emailField);
		this.emailField.setHint(StringLookup.getFormatted(R.string.np__string_service_signup_text_email_key));
		
		// prefill with the first device account that looks like an email address
		String defaultEmail = null;
		final Context activity = getActivity();
		// The permission is only checked, never requested. Without GET_ACCOUNTS, defaultEmail
		// stays null and the field ends up empty.
		if (activity.getPackageManager().checkPermission("android.permission.GET_ACCOUNTS", activity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			
			final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			for (Account account : AccountManager.get(activity).getAccounts()) {
				
				if (emailPattern.matcher(account.name).matches()) {
					
					defaultEmail = account.name;
					break;
				}
			}
		}
		this.emailField.setText(defaultEmail);
		this.emailField.setOnFocusChangeListener(new NPEditText.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus) {
					
					// This is logged each time the field gains focus, not once per dialog.
					Analytics.logEvent("NPA_SIGN_UP_FOCUS_ON_USER_NAME");
				}
			}
		});
		
		this.passwordField = (NPEditText) view.findViewById(R.id.np__credentials_email_password_form_password_text_box);
		UiHelper.setFocusableOnTouch(this.passwordField);
		this.passwordField.setHint(StringLookup.getFormatted(R.string.np__string_service_signup_text_password_key));
		this.passwordField.setOnFocusChangeListener(new NPEditText.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus) {
					
					Analytics.logEvent("NPA_SIGN_UP_FOCUS_ON_PASSWORD");
				}
			}
		});
		
		this.signUpButton = (NPButton) view.findViewById(R.id.np__credentials_email_password_form_action_button);
		this.signUpButton.setText(StringLookup.getFormatted(R.string.np__string_service_signup_button_key));
		this.signUpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Analytics.logEvent("NPA_SIGN_UP_BUTTON_PRESSED");
				
				Analytics.logEvent("NPA_SIGN_UP_PROCESS_STARTED");
				
				// Only the email is trimmed. The password is sent exactly as typed, so spaces
				// count as characters and a password of only spaces passes the empty check.
				final String email = emailField.getText().toString().trim();
				final String password = passwordField.getText().toString();
				// The checks run in the order email empty, email pattern, password empty. The
				// first failure shows its message, focuses the offending field and returns before
				// any request is made.
				if (TextUtils.isEmpty(email)) {
					
					Analytics.logEvent("NPA_SIGN_UP_PROCESS_FAILED");
					
					errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_empty_email));
					errorView.setVisibility(View.VISIBLE);
					emailField.requestFocus();
					return;
				}
				if (!PatternValidator.matchesPattern(email)) {
					
					Analytics.logEvent("NPA_SIGN_UP_PROCESS_FAILED");
					
					errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_invalid_email));
					errorView.setVisibility(View.VISIBLE);
					emailField.requestFocus();
					return;
				}
				if (TextUtils.isEmpty(password)) {
					
					Analytics.logEvent("NPA_SIGN_UP_PROCESS_FAILED");
					
					errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_empty_password));
					errorView.setVisibility(View.VISIBLE);
					passwordField.requestFocus();
					return;
				}
				
				// SignUpCallback, or the sign-in retry it starts, hides this progress indicator.
				showProgress(R.string.np__string_service_signup_status_signing_up);
				
				Backend.getInstance().getFacade().signUpWithPassword(email, password, new SignUpCallback(SignUpDialog.this, email, password));
			}
		});
		
		this.facebookButton = (NPButton)view.findViewById(R.id.np__credentials_facebook_sign_in_action_button);
		// When Facebook is not supported, the button gets no text or click listener and keeps
		// whatever visibility the layout gives it.
		if (Backend.getInstance().getFacade().isFacebookSupported()) {
			
			this.facebookButton.setVisibility(View.VISIBLE);
			// This label goes through StringService, using the resource string as the key, unlike
			// the other labels, which use StringLookup.getFormatted.
			this.facebookButton.setText(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_signup_facebook_button_key)));
			this.facebookButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Analytics.logEvent("NPA_SIGN_UP_FACBEOOK_BUTTON_PRESSED");
					
					Analytics.logEvent("NPA_SIGN_UP_WITH_FACBEOOK_PROCESS_STARTED");
					
					NPLog.d("Signing in with facebook");
					
					// FacebookSignInCallback hides this progress indicator on every outcome,
					// including a failed token login.
					showProgress(R.string.np__string_service_signin_status_signing_in_label);
					
					Backend.getInstance().getFacade().requestFacebookData(new FacebookSignInCallback(SignUpDialog.this));
				}
			});
		}
		
		this.signInLinkButton = (Button) view.findViewById(R.id.np__credentials_email_password_form_under_button_link);
		final String text = StringLookup.getFormatted(R.string.np__string_service_signup_button_signin_key);
		final String underlineStr = StringLookup.getFormatted(R.string.np__string_service_signup_button_signin_underline_key);
		// For example, with the text "Have an account? Sign in" and the underline string "Sign
		// in", indexOf gives 17 and the span covers 17 to 24. If the underline string is absent,
		// indexOf returns -1 and the plain text is used.
		final int indexOfUnderline = text.indexOf(underlineStr);
		CharSequence cs = text;
		if (indexOfUnderline >= 0) {
			
			SpannableString spannable = new SpannableString(text);
			spannable.setSpan(new UnderlineSpan(), indexOfUnderline, indexOfUnderline+underlineStr.length(), 0);
			cs = spannable;
		}
		this.signInLinkButton.setText(cs);
		this.signInLinkButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Analytics.logEvent("NPA_SIGN_UP_SIGN_IN_PRESSED");
				
				showSignInDialog();
			}
		});
		
		this.cancelButton = (ImageButton) view.findViewById(R.id.np__credentials_signup_action_bar_cancel_button);
		this.cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Analytics.logEvent("NPA_SIGN_UP_CANCELLED");

				// CANCELLED is reported before dismissing, because dismissing does not go through
				// onCancel.
				notifyResult(ConfirmResults.CANCELLED);
				dismissDialog();
			}
		});
		
		this.privacyLink = (TextView) view.findViewById(R.id.np__credentials_signup_privacy_policy_link);
		this.privacyLink.setText(StringLookup.getFormatted(R.string.np__string_service_signup_button_policy_key));
		this.privacyLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Analytics.logEvent("NPA_SIGN_UP_PRIVACY_PRESSED");
				
				PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog();
				openChildDialog(privacyDialog, "Privacy");
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}
	
	// title string matching the action that requires signing up
	private int getExpectedSignUpArgument() {
		
		this.getResources();
		// For example, LIKE picks the like label, while DEFAULT and any Origin without its own
		// case fall to the generic sign-up label.
		switch (this.titleMode) {
		case ADD_BUDDY:
			return R.string.np__string_service_signup_label_add_buddy_key;
		case MESSAGE_BUDDY:
			return R.string.np__string_service_signup_label_message_buddy_key;
		case CHALLENGE_BUDDY:
			return R.string.np__string_service_signup_label_challenge_buddy_key;
		case LIKE:
			return R.string.np__string_service_signup_label_like_key;
		case FLAG:
			return R.string.np__string_service_signup_label_flag_key;
		case EDIT_PROFILE:
			return R.string.np__string_service_signup_label_edit_profile_key;
		case SHARE_MOMENTS:
			return R.string.np__string_service_signup_label_share_moments_key;
		case POST:
			return R.string.np__string_service_signup_label_post_key;
		case CHANGE_SETTINGS:
			return R.string.np__string_service_signup_label_change_settings_key;
		case ASYNC_CHALLENGE:
			return R.string.np__string_service_signup_label_async_challenge_key;
		default:
			return R.string.np__string_service_signup_label_key;
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		
		// Stores the origin under the key that onCreateView reads back, so a recreated dialog
		// keeps its title.
		outState.putSerializable("PAGE_TITLE_PREFIX", this.titleMode);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		Analytics.logEvent("NPA_SIGN_UP_DISPLAYED");
	}
	
	/**
	 * Package-private so the callbacks in this package can report. The finished flag makes
	 * repeated calls harmless: a FAILED from the Facebook path followed by a back-press cancel
	 * delivers only FAILED.
	 */
	final void notifyResult(int result) {
		
		if (this.finished) {
			
			return;
		}
		this.finished = true;
		
		if (this.listener != null) {
			
			this.listener.onResult(result);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
		super.onCancel(dialog);
		
		// A cancel of the dialog, such as the back key, reports CANCELLED. After an earlier result
		// this call is ignored.
		this.notifyResult(ConfirmResults.CANCELLED);
	}
	
	protected void showNameAndPhotoDialog() {

		// The trimmed email is passed to NameAndPhotoDialog. CONFIRMED is reported only when that
		// dialog closes, and this dialog is then dismissed as well.
		this.openDialog(new NameAndPhotoDialog(this.emailField.getText().toString().trim()), "NameAndPhoto", new DialogHost.DialogCloseListener() {
			
			@Override
			public void onDialogClosed() {
				
				notifyResult(ConfirmResults.CONFIRMED);
				dismissDialog();
			}
		});
	}

	protected void showSignInDialog() {

		// Passes the origin and the current email text to sign-in. A successful sign-in reports
		// CONFIRMED and closes this dialog too.
		SignInDialog dialog = new SignInDialog(this.titleMode, this.emailField.getText().toString(), new SignInDialog.SignInListener() {

			@Override
			public void onSignedIn() {

				notifyResult(ConfirmResults.CONFIRMED);
				dismissDialog();
			}
		});
		this.openChildDialog(dialog, "SignUp");
	}
}
