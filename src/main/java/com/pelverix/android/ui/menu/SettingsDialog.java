/*
 * Settings dialog with a title, a back button, About and feedback buttons, and a sign-out button.
 * The sign-out button is shown only if the session is valid when the view is built; otherwise it
 * is GONE. Tapping it shows an OK/Cancel alert. OK goes to SignOutConfirmListener, which shows
 * progress and calls signOut with a SignOutApprovedCallback. Cancel only logs an event. Every
 * button logs an analytics event before acting.
 */
package com.pelverix.android.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.common.text.SupportUtils;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.ui.common.BaseDialogFragment;

/**
 * Top-level settings dialog. 
 * 
 */
public final class SettingsDialog extends BaseDialogFragment {
    
    private TextView title;
    
    private ImageButton backButton;
    
    private Button aboutButton;
    
    private Button feedbackButton;
    
    private Button signOutButton;
    
    @Override
    protected final String getScreenName() {
        return "Settings";
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.np__dialog_settings, container, false);
        
        this.title = (TextView) view.findViewById(R.id.np__dialog_action_bar_title);
        this.title.setText(StringLookup.getFormatted(R.string.np__string_service_settings_title_key));
        this.backButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_SETTINGS_CANCELLED");
                dismissDialog();
            }
        });
        
        this.aboutButton = (Button) view.findViewById(R.id.np__settings_about_button);
        this.aboutButton.setText(StringLookup.getFormatted(R.string.np__string_service_settings_about_button_key));
        this.aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_SETTINGS_ABOUT_PRESSED");
                AboutDialog dialog = new AboutDialog();
                // About opens as a child of this dialog, nested on top of Settings rather than
                // replacing it.
                openChildDialog(dialog, "About");
            }
        });
        
        this.feedbackButton = (Button) view.findViewById(R.id.np__settings_feedback_button);
        this.feedbackButton.setText(StringLookup.getFormatted(R.string.np__string_service_settings_feedback_button_key));
        this.feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_SETTINGS_SEND_FEEDBACK_PRESSED");
                // Same feedback path as the About dialog and the More tab.
                SupportUtils.sendFeedbackEmail(getActivity());
            }
        });
        
        this.signOutButton = (Button) view.findViewById(R.id.np__settings_signout_button);
        SessionFacade sessionFacade = Backend.getInstance().getFacade();
        // Session validity is read once here; if it changes while the dialog is open, the button
        // keeps its state until the view is rebuilt.
        if (sessionFacade.isSessionValid()) {
            this.signOutButton.setVisibility(View.VISIBLE);
            this.signOutButton.setText(StringLookup.getFormatted(R.string.np__string_service_settings_signout_button_key));
            this.signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_PRESSED");
                    
                    // Both events are logged back to back, because the alert is shown right after
                    // with nothing in between that could fail silently.
                    Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_ALERT_DISPLAYED");
                    // The arguments give, in order, the title, the message, the positive button
                    // label and the negative button label, followed by the positive listener and
                    // then the negative listener.
                    showDialogWithButtons(R.string.np__string_service_settings_signout_alert_title_label_key,
                                          R.string.np__string_service_settings_signout_alert_text_label_key,
                                          R.string.np__string_service_general_button_ok_key,
                                          R.string.np__string_service_general_button_cancel_key,
                                          new SignOutConfirmListener(SettingsDialog.this),
                                          new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_ALERT_CANCELLED");
                                              }
                                          });
                }
                
            });
        } else {
            // GONE, not INVISIBLE, so the button takes no layout space when the user is not signed
            // in.
            this.signOutButton.setVisibility(View.GONE);
        }
        
        
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        // Logged on every resume, including after returning from the nested About dialog.
        Analytics.logEvent("NPA_SETTINGS_DISPLAYED");
    }
}
