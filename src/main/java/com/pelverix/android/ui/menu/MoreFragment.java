/*
 * Builds the "More" tab from one layout holding six rows: a profile row and five menu rows. Each
 * menu row gets an icon, a text color, a label and a click handler that logs an analytics event
 * before acting. The profile row is filled by refreshProfile, once while the view is created and
 * again on every PlayerProfileEvent from the default EventBus. Event delivery is bounded by
 * registration in onStart and unregistration in onStop. Menu taps open AboutDialog,
 * PrivacyPolicyDialog or SettingsDialog as child dialogs, start a feedback email, or show a
 * placeholder toast. Settings is gated on a valid session, with sign-up offered as a fallback.
 */
package com.pelverix.android.ui.menu;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.common.text.SupportUtils;
import com.pelverix.android.events.PlayerProfileEvent;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.common.TabFragment;
import com.pelverix.android.ui.common.UserInfoHelper;
import com.pelverix.android.ui.profile.ProfileDialogs;
import com.pelverix.android.ui.registration.RegistrationLauncher;

/**
 * The fragment controlling the main menu screen.
 * 
 */
public final class MoreFragment extends TabFragment {
    
    /**
     * Profile row views are kept as fields so refreshProfile can rewrite them later from the event
     * handler.
     */
    private TextView profileName;
    
    private TextView profileMotto;
    
    private NPCircularImageView profileImage;
    
    @Override
    protected final String getScreenName() {
        return "More";
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; each row below is looked up by id inside this view.
        View view = inflater.inflate(R.layout.np__fragment_more, container, false);

        ///////////////////////////////////////////////////////////////////////////
        //PROFILE ITEM
        {
            View item = view.findViewById(R.id.np__more_list_item_profile);
            
            this.profileName = (TextView) item.findViewById(R.id.np__more_profile_name);
            this.profileMotto = (TextView) item.findViewById(R.id.np__more_profile_moto);
            // These ids are resolved inside the profile row, not the whole layout, so they must
            // exist in that row's markup.
            this.profileImage = (NPCircularImageView) item.findViewById(R.id.np__more_list_item_picture);
            
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_SIDE_BAR_PROFILE_PRESSED");
                    
                    // The fragment itself is passed so the profile dialog can be shown from it.
                    ProfileDialogs.showMyProfile(MoreFragment.this);
                }
            });
            
            // refreshProfile dereferences the three fields above, so it must run only after they
            // are assigned.
            refreshProfile();
        }
        
        ///////////////////////////////////////////////////////////////////////////
        //MESSAGES ITEM
        {
            View item = view.findViewById(R.id.np__more_list_item_messages);
            
            // The icon is set as the view's background, not its image source; see setItemIcon.
            setItemIcon(item, R.drawable.np__ic_mores_messages);
            
            setItemTextColor(item, getResources().getColor(R.color.np__palette_green));
            setItemText(item, StringLookup.getFormatted(R.string.np__string_service_more_messages_key));
            
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_SIDE_BAR_MESSAGES_PRESSED");
                    
                    // Messages has no screen behind it; a tap only logs the event and shows a
                    // short toast.
                    Toast.makeText(getActivity(), "Coming soon!", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        ///////////////////////////////////////////////////////////////////////////
        //SETTINGS ITEM
        {
            View item = view.findViewById(R.id.np__more_list_item_settings);
            
            setItemIcon(item, R.drawable.np__ic_mores_settings);
            
            setItemTextColor(item, getResources().getColor(R.color.np__palette_brown));
            setItemText(item, StringLookup.getFormatted(R.string.np__string_service_more_settings_key));
            
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_SIDE_BAR_SETTINGS_PRESSED");
                    
                    // Settings opens directly only with a valid session. Otherwise sign-up is
                    // offered first. After CONFIRMED the dialog opens, and any other result leaves
                    // the user on this screen.
                    if (Backend.getInstance().getFacade().isSessionValid()) {
                        SettingsDialog dialog = new SettingsDialog();
                        // The dialog is opened as a child of this fragment under the tag
                        // "Settings"; the fallback path below uses the same tag.
                        openChildDialog(dialog, "Settings");
                    } else {
                        // Settings need a signed-in user; offer sign-up first
                        RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.CHANGE_SETTINGS, MoreFragment.this, new RegistrationLauncher.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                // Only CONFIRMED opens Settings; cancelled or failed sign-up
                                // results are ignored.
                                if (result ==  ConfirmResults.CONFIRMED) {
                                    SettingsDialog dialog = new SettingsDialog();
                                    openChildDialog(dialog, "Settings");
                                }
                            }
                        });
                    }
                }
            });
        }
        
        ///////////////////////////////////////////////////////////////////////////
        //PRIVACY ITEM
        {
            View item = view.findViewById(R.id.np__more_list_item_privacy);
            
            setItemIcon(item, R.drawable.np__ic_mores_privacy);
            
            setItemTextColor(item, getResources().getColor(R.color.np__palette_black));
            setItemText(item, StringLookup.getFormatted(R.string.np__string_service_more_privacy_key));
            
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_SIDE_BAR_PRIVACY_PRESSED");
                    
                    // A new dialog instance is created on each tap, so no state carries over
                    // between openings.
                    PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
                    openChildDialog(dialog, "Privacy");
                }
            });
        }
        
        ///////////////////////////////////////////////////////////////////////////
        //SEND FEEDBACK ITEM
        {
            View item = view.findViewById(R.id.np__more_list_item_send_feedback);
            
            setItemIcon(item, R.drawable.np__ic_mores_feedback);
            
            setItemTextColor(item, getResources().getColor(R.color.np__palette_yellow));
            setItemText(item, StringLookup.getFormatted(R.string.np__string_service_more_feedback_key));
            
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_SIDE_BAR_FEEDBACK_PRESSED");
                    
                    SupportUtils.sendFeedbackEmail(getActivity());
                }
            });
        }
        
        ///////////////////////////////////////////////////////////////////////////
        //ABOUT ITEM
        {
            View item = view.findViewById(R.id.np__more_list_item_about);
            
            setItemIcon(item, R.drawable.np__ic_mores_about);
            
            setItemTextColor(item, getResources().getColor(R.color.np__palette_orange));
            setItemText(item, StringLookup.getFormatted(R.string.np__string_service_more_about_key));
            
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_SIDE_BAR_ABOUT_PRESSED");
                    
                    AboutDialog dialog = new AboutDialog();
                    openChildDialog(dialog, "About");
                }
            });
        }
        
        // As in the dialogs, the root is cast to ViewGroup and passed to the base class, whose
        // return value becomes the fragment's view.
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }
    
    @Override
    public final void onFirstShow() {
        // Logged only on first show, unlike the dialogs, which log on every resume.
        Analytics.logEvent("NPA_SIDE_BAR_DISPLAYED");
    }

    @Override
    protected final void onFirstHide() {
        // Nothing to do here
    }

    @Override
    public final void onStart() {
        // Registration here and unregistration in onStop stay paired, so onEvent is only reached
        // between start and stop, and each start registers once.
        EventBus.getDefault().register(this);
        super.onStart();
    }
    
    @Override
    public final void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //BEGIN UTILITY METHODS
    private void refreshProfile() {
        // A null result means there is nothing to show; the row then keeps its current text and
        // picture, which are the layout defaults on the first call.
        UserSettings.UserDetails userDetails = UserInfoHelper.withDefaultName(UserManager.getInstance().getSettings().userDetails);
        if (userDetails == null) {
            return;
        }
        
        this.profileName.setText(userDetails.name);
        this.profileMotto.setText(userDetails.motto);
        // The picture is loaded only when a URL is present; without one, any previously loaded
        // image stays.
        if (userDetails.imageUrl != null) {
            ImageLoader.getInstance().load(userDetails.imageUrl, this.profileImage, ImageLoader.ScaleMode.NONE);
        }
    }
    
    /**
     * Expects every menu row to contain a text view with this id; a row without it causes a
     * NullPointerException.
     */
    private static void setItemText(View item, String text) {
        TextView textView = (TextView) item.findViewById(R.id.np__more_list_item_text);
        textView.setText(text);
    }
    
    /**
     * Looks up the same text view id as setItemText, so both helpers act on one label per row.
     */
    private static void setItemTextColor(View item, int color) {
        TextView textView = (TextView) item.findViewById(R.id.np__more_list_item_text);
        textView.setTextColor(color);
    }
    
    /**
     * Lint's NewApi warning is suppressed because setBackground is called only behind the runtime
     * SDK check below.
     */
    @SuppressLint("NewApi")
    private void setItemIcon(View item, int iconDrawableId) {
        ImageView imageView = (ImageView) item.findViewById(R.id.np__more_list_item_icon);
        @SuppressWarnings("deprecation")
        Drawable drawable = getResources().getDrawable(iconDrawableId);
        
        // Below Jelly Bean, setBackground does not exist, so the deprecated setBackgroundDrawable
        // is used instead.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackgroundDrawable(drawable);
        } else {
            imageView.setBackground(drawable);
        }
    }
    
    @Override
    protected final String getTitle() {
        // Tab bar title, looked up by key like the row labels.
        return StringLookup.getFormatted(R.string.np__string_service_tab_bar_title_more_key);
    }
    
    @Override
    protected final int getIconResource() {
        // Icon resource the tab framework shows for this tab.
        return R.drawable.np__ic_action_bar_logo;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //BEGIN EVENT BUS HANDLERS
    
    /**
     * Handles profile-change events by refreshing the profile item.
     */
    public final void onEvent(PlayerProfileEvent event) {
        // EventBus finds this handler by its onEvent name and parameter type, so renaming it or
        // changing the parameter stops profile refreshes.
        refreshProfile();
    }
}
