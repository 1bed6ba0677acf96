/*
 * Builds the About dialog: it inflates the layout, fills the title, header and description from
 * keyed strings, and wires three taps. The back button logs an event and dismisses the dialog, the
 * feedback button hands off to SupportUtils, and the version label counts taps toward enabling
 * on-device logging. The tap counter is the only state kept between callbacks, and it lives as
 * long as this fragment instance. The prepared view is passed through the base class's
 * onCreateView, and onResume logs a display event every time the dialog comes back to the
 * foreground.
 */
package com.pelverix.android.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.common.text.SupportUtils;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.common.BaseDialogFragment;

/**
 * "About" dialog. Shows informative text about the service.
 * 
 */
public final class AboutDialog extends BaseDialogFragment {
    
    private TextView title;
    
    private ImageButton backButton;
    
    private TextView descriptionHeader;
    
    private TextView description;
    
    private NPButton feedbackButton;
    
    private TextView version;
    /**
     * Counts taps on the version label for this fragment instance. Nothing resets it, so a
     * recreated dialog starts again from zero.
     */
    private int clickCount = 0;
    
    @Override
    protected final String getScreenName() {
        // Screen name handed to the base class for this dialog.
        return "About";
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the finished view is given to the base
        // class at the end of this method.
        View view = inflater.inflate(R.layout.np__dialog_about, container, false);
        
        
        
        this.title = (TextView) view.findViewById(R.id.np__dialog_action_bar_title);
        // All visible copy comes from StringLookup by resource key rather than from the layout
        // text.
        this.title.setText(StringLookup.getFormatted(R.string.np__string_service_about_title_key));
        this.backButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before dismissDialog so the cancel is recorded even though
                // the dialog goes away.
                Analytics.logEvent("NPA_ABOUT_CANCELLED");
                dismissDialog();
            }
        });
        
        this.descriptionHeader = (TextView) view.findViewById(R.id.np__about_description_header_text);
        this.descriptionHeader.setText(StringLookup.getFormatted(R.string.np__string_service_about_description_header_text_key));
        
        this.description = (TextView) view.findViewById(R.id.np__about_description_text);
        this.description.setText(StringLookup.getFormatted(R.string.np__string_service_about_description_text_key));
        
        this.version = (TextView) view.findViewById(R.id.np__about_version);
           	// The label is the localized prefix followed by a version string fixed in code, so
           	// showing a new version means editing this literal.
           	this.version.setText(getResources().getString(R.string.np__about_version) + " 2.0.13");
           	// Tapping the version five times turns on device logging
           	this.version.setOnClickListener(new View.OnClickListener() {
           	@Override
           	public void onClick(View v) {
           		clickCount++;
       			// Uses equality, not "at least": tap 5 enables logging and shows the toast once,
       			// while taps 6, 7 and later do nothing more.
       			if (clickCount == 5) {
       				NPLog.enableLoggingOnDevice(getActivity(), true);
       				Toast.makeText(getActivity(), "Developer mode is on!",Toast.LENGTH_LONG).show();
       			}
           	}
           	});
        
        this.feedbackButton = (NPButton) view.findViewById(R.id.np__about_feedback_button);
        this.feedbackButton.setText(StringLookup.getFormatted(R.string.np__string_service_about_button_key));
        this.feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_ABOUT_SEND_FEEDBACK_TAPPED_ITEM");
                // Same feedback path that the More and Settings screens use.
                SupportUtils.sendFeedbackEmail(getActivity());
            }
        });
        
        // The inflated root is cast to ViewGroup, so the layout's root element must be a ViewGroup
        // or this line throws ClassCastException; the base class's return value is what the
        // framework displays.
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        // Logged in onResume rather than onCreateView, so it fires on every resume, not just the
        // first show.
        Analytics.logEvent("NPA_ABOUT_DISPLAYED");
    }

}
