/*
 * Shows the privacy policy page in a WebView inside a dialog. The back button logs a cancel event
 * and dismisses the dialog. The WebView is set up to fit the page to the screen width and allow
 * pinch zoom without on-screen zoom buttons, and then loads a fixed HTTPS address. onResume logs a
 * display event each time the dialog resumes.
 */
package com.pelverix.android.ui.menu;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.common.BaseDialogFragment;

/**
 * Privacy policy dialog. Basically shows a web view with the privacy-policy page on the web.
 * 
 */
public final class PrivacyPolicyDialog extends BaseDialogFragment {

    private ImageButton backButton;
    
    private WebView webView;
    
    @Override
    protected final String getScreenName() {
        return "Privacy";
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is cast to ViewGroup on return, so this layout's root must be a ViewGroup.
        View view = inflater.inflate(R.layout.np__dialog_privacy_web_view, container, false);
        
        this.backButton = (ImageButton) view.findViewById(R.id.np__privacy_web_view_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_PRIVACY_CANCELLED");
                dismissDialog();
            }
        });
        
        this.webView = (WebView) view.findViewById(R.id.np__privacy_web_view_content);
        // Overview mode combined with a wide viewport starts the page zoomed out to fit its width
        // on the screen.
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        
        // setDisplayZoomControls was added in API 11, so both zoom calls are guarded; older
        // devices keep the WebView defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        this.webView.getSettings().setBuiltInZoomControls(true);
	        this.webView.getSettings().setDisplayZoomControls(false);
        }
        
        // The page loads on every view creation, so a recreated dialog fetches it again.
        this.webView.loadUrl("https://www.privacy-policy.example/legal/privacy/");
        
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        Analytics.logEvent("NPA_PRIVACY_DISPLAYED");
    }
    
}
