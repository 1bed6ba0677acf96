/*
 * Sign-in dialog that collects an email and password, checks them locally and then logs in through
 * the backend session facade. The title depends on the Origin passed in. That origin is saved in
 * the instance state and read back in onCreateView, so a recreated dialog keeps its title. One
 * error view shows both local check failures and backend errors. A successful login notifies the
 * optional listener, hides the progress indicator and closes the dialog. Links open child dialogs
 * for a forgotten password, prefilled with the typed email, and for the privacy policy.
 */
package com.pelverix.android.ui.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.BackendException;
import com.pelverix.android.session.SessionFacade.SessionCallback;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.common.PatternValidator;
import com.pelverix.android.ui.common.UiHelper;
import com.pelverix.android.ui.menu.PrivacyPolicyDialog;
import com.pelverix.android.ui.registration.RegistrationLauncher.Origin;

/**
 * The gateway dialog for signing in the user.
 */
public final class SignInDialog extends BaseDialogFragment {

    public interface SignInListener {
        void onSignedIn();
    }
    
    /**
     * May be null; it is called only after a successful login.
     */
    final SignInListener listener;
    /**
     * Not final because onCreateView may replace it with the value saved in onSaveInstanceState.
     */
    private Origin source;
    private TextView titleView; 
    TextView errorView;
    private NPEditText emailField;
    private NPEditText passwordField;
    private NPButton signInButton;
    private Button forgotPasswordButton;
    private ImageButton backButton;
    private TextView privacyLink;

    /**
     * Shown in the email field only when it is not empty.
     */
    private final String prefilledEmail;
    
    /**
     * Uses the DEFAULT origin, with no prefilled email and no listener.
     */
    public SignInDialog() {
        this(Origin.DEFAULT, null, null);
    }
    
    public SignInDialog(Origin source, String prefilledEmail, SignInListener listener) {
        super();

        this.listener = listener;
        this.source = source;
        this.prefilledEmail = prefilledEmail;
    }

    @Override
    protected String getScreenName() {
        return "SignIn";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.np__dialog_registration_signin, container, false);

        // The saved origin must be read before the title switch below, which depends on it.
        // Android recreates fragments through the no-argument constructor, so without this step a
        // recreated dialog would fall back to the DEFAULT title.
        if (savedInstanceState != null && savedInstanceState.containsKey(PAGE_TITLE_PREFIX_KEY)) {
            source = (Origin) savedInstanceState.getSerializable(PAGE_TITLE_PREFIX_KEY);
        }
        
        titleView = (TextView) root.findViewById(R.id.np__credentials_email_password_form_title);
        getResources();
        // The title depends on the action that led the user to sign in.
        int titleResId;
        // Each origin except DEFAULT has its own title. DEFAULT reaches the default branch and
        // gets the generic sign-in title.
        switch (source) {
            case ADD_BUDDY:
                titleResId = R.string.np__string_service_signin_label_add_buddy_key;
                break;
            case MESSAGE_BUDDY:
                titleResId = R.string.np__string_service_signin_label_message_buddy_key;
                break;
            case CHALLENGE_BUDDY:
                titleResId = R.string.np__string_service_signin_label_challenge_buddy_key;
                break;
            case LIKE:
                titleResId = R.string.np__string_service_signin_label_like_key;
                break;
            case FLAG:
                titleResId = R.string.np__string_service_signin_label_flag_key;
                break;
            case EDIT_PROFILE:
                titleResId = R.string.np__string_service_signin_label_edit_profile_key;
                break;
            case SHARE_MOMENTS:
                titleResId = R.string.np__string_service_signin_label_share_moments_key;
                break;
            case POST:
                titleResId = R.string.np__string_service_signin_label_post_key;
                break;
            case CHANGE_SETTINGS:
                titleResId = R.string.np__string_service_signin_label_change_settings_key;
                break;
            case ASYNC_CHALLENGE:
                titleResId = R.string.np__string_service_signin_label_async_challenge_key;
                break;
            default:
                titleResId = R.string.np__string_service_signin_label_key;
                break;
        }
        titleView.setText(StringLookup.getFormatted(titleResId));
        
        errorView = (TextView) root.findViewById(R.id.np__credentials_email_password_form_error);
        // INVISIBLE rather than GONE keeps the error line's space reserved, so showing a message
        // later does not shift the layout.
        errorView.setVisibility(View.INVISIBLE);
        
        emailField = (NPEditText) root.findViewById(R.id.np__credentials_form_email_text_box);
        // Lets the field take focus in touch mode once it is touched.
        UiHelper.setFocusableOnTouch(emailField);
        emailField.setHint(StringLookup.getFormatted(R.string.np__string_service_signin_text_email_key));
        if (!TextUtils.isEmpty(prefilledEmail)) {
            emailField.setText(prefilledEmail);
        }
        // The focus listeners only log analytics, and only when a field gains focus.
        emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Analytics.logEvent("NPA_SIGN_IN_FOCUS_ON_USER_NAME");
                }
            }
        });
        
        passwordField = (NPEditText) root.findViewById(R.id.np__credentials_email_password_form_password_text_box);
        UiHelper.setFocusableOnTouch(passwordField);
        passwordField.setHint(StringLookup.getFormatted(R.string.np__string_service_signin_text_password_key));
        passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Analytics.logEvent("NPA_SIGN_IN_FOCUS_ON_PASSWORD");
                }
            }
        });
        
        signInButton = (NPButton) root.findViewById(R.id.np__credentials_email_password_form_action_button);
        signInButton.setText(StringLookup.getFormatted(R.string.np__string_service_signin_button_key));
        signInButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_SIGN_IN_BUTTON_PRESSED");
                Analytics.logEvent("NPA_SIGN_IN_PROCESS_STARTED");
                
                // The email is trimmed but the password is taken as typed, so spaces around the
                // password are kept.
                final String email = emailField.getText().toString().trim();
                final String password = passwordField.getText().toString();
                
                // Checks run in this order: empty email, email pattern, empty password. The first
                // check that fails logs the failure, shows its message, moves focus to the field
                // at fault and returns before any network call.
                if (TextUtils.isEmpty(email)) {
                    Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
                    
                    errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_empty_email));
                    errorView.setVisibility(View.VISIBLE);
                    emailField.requestFocus();
                    return;
                } else if (!PatternValidator.matchesPattern(email)) {
                    Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
                    
                    errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_invalid_email));
                    errorView.setVisibility(View.VISIBLE);
                    emailField.requestFocus();
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
                    
                    errorView.setText(StringLookup.getFormatted(R.string.np__string_service_registration_error_empty_password));
                    errorView.setVisibility(View.VISIBLE);
                    passwordField.requestFocus();
                    return;
                }
                
                // Progress stays on screen until one of the callbacks below hides it.
                showProgress(R.string.np__string_service_signin_status_signing_in_label);
                Backend.getInstance().getFacade().loginWithPassword(email, password, new SessionCallback() {
                    
                    @Override
                    public void onSuccess(Void reason) {
                        Analytics.logEvent("NPA_SIGN_IN_PROCESS_SUCCEED");
                        // The listener is told about the login before the dialog is dismissed.
                        if (listener != null) {
                            listener.onSignedIn();
                        }
                        
                        hideProgress();
                        dismissDialog();
                    }
                    
                    @Override
                    public void onError(BackendException reason) {
                        Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
                        
                        // A message supplied with the backend error is preferred; an empty or null
                        // one falls back to the generic failure text. The dialog stays open so the
                        // user can try again.
                        String errorMessage = reason.getNextpeerDisplayMessage();
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = StringLookup.getFormatted(R.string.np__string_service_signin_status_failed_label);
                        }
                        errorView.setText(errorMessage);
                        errorView.setVisibility(View.VISIBLE);

                        hideProgress();
                    }
                });
            }
        });
        
        forgotPasswordButton = (Button) root.findViewById(R.id.np__credentials_email_password_form_under_button_link);
        forgotPasswordButton.setText(StringLookup.getFormatted(R.string.np__string_service_signin_button_forgot_password_key));
        forgotPasswordButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_SIGN_IN_FORGOT_PASSWORD_PRESSED");
                showForgotPassword();
            }
        });
        
        backButton = (ImageButton) root.findViewById(R.id.np__credentials_signin_back_button);
        backButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_SIGN_IN_CANCELLED");
                dismissDialog();
            }
        });
        
        privacyLink = (TextView) root.findViewById(R.id.np__credentials_signin_privacy_policy_link);
        privacyLink.setText(StringLookup.getFormatted(R.string.np__string_service_signin_button_privacy_key));
        privacyLink.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_SIGN_IN_PRIVACY_PRESSED");
                PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
                openChildDialog(dialog, "Privacy");
            }
        });
        
        return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
    }
    
    /**
     * Key under which the origin is saved and restored.
     */
    private static final String PAGE_TITLE_PREFIX_KEY = "PAGE_TITLE_PREFIX";
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Origin is an enum, so it can be stored as a Serializable and cast back in onCreateView.
        outState.putSerializable(PAGE_TITLE_PREFIX_KEY, source);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Logged on every resume, so returning to the dialog logs it again.
        Analytics.logEvent("NPA_SIGN_IN_DISPLAYED");
    }
    
    /**
     * Opens the forgot-password dialog as a child of this one. It is seeded with the email field's
     * current text as typed, without trimming.
     */
    protected void showForgotPassword() {
        ForgotPasswordDialog forgotPassword = new ForgotPasswordDialog();
        forgotPassword.setInitialEmail(emailField.getText().toString());
        openChildDialog(forgotPassword, "ForgotPassword");
    }

}
