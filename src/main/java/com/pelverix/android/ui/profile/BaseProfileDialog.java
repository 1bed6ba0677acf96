/*
 * Builds a profile screen on top of a stream list. onCreateView inflates an action-bar frame and a
 * separate profile header, wires their buttons, and starts a native-ad fetch for the shown user.
 * When that fetch succeeds, setNativeAds stores the challenge ads and installed games, and only
 * then does the games button get a count and a click handler that opens the subclass's games
 * dialog. The user details live in one field, which the constructor, restored state and setDetails
 * fill, and showDetails draws them into the header. Subclasses supply every label, analytics event
 * name and click reaction through the abstract hooks.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ads.AdDownloader;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ads.NPNativeAdItem;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.strings.Country;
import com.pelverix.android.strings.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.NPCircularProgressDrawable;
import com.pelverix.android.session.CancellableRequest;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.session2.UserSettings.UserDetails;
import com.pelverix.android.ui.buddies.UserBuddiesFragment;
import com.pelverix.android.ui.common.CountryFlags;
import com.pelverix.android.ui.stream.StreamListFragment;

import java.util.ArrayList;

abstract class BaseProfileDialog extends StreamListFragment {

    /**
     * Bundle key under which onSaveInstanceState stores userDetails and onCreateView reads them
     * back.
     */
    private static final String BUNDLE_KEY_USER_DETAILS = "userDetails";

    /**
     * Package-private, like progressBar, so ProfileImageLoadCallback can set the loaded picture
     * and hide the spinner.
     */
    NPCircularImageView pictureView;
    ProgressBar progressBar;
    private TextView titleView;
    private TextView nameText;
    private TextView mottoText;
    private TextView countryText;
    private TextView xpText;
    private View separator;
    private NPButton buddiesButton;
    private NPButton gamesButton;
    private TextView streamTitle;
    private ImageButton backButton;
    /**
     * Header layout inflated in onCreateView and returned by createHeaderView; it is protected so
     * subclasses can look up their own header views in it.
     */
    protected View profileView;
    /**
     * Must be non-null when onCreateView runs, because the ad fetch and the buddies click read
     * userId from it.
     */
    private UserDetails userDetails;
    /**
     * Stays null, like installedGames, until an ad fetch succeeds.
     */
    private ArrayList<NPNativeAdItem> nativeAds;
    private ArrayList<NPNativeAdItem> installedGames;
    /**
     * The pending ad fetch, or null when none is running; both fetch callbacks and onStop clear
     * it.
     */
    private CancellableRequest loader;

    protected abstract void onPictureClicked();

    protected abstract String getProfileTitle();

    protected abstract String getBuddiesLabel();

    protected abstract String getGamesLabel();

    protected abstract String getStreamTitle();

    /**
     * A result of zero makes the buddies button stop after onBuddiesPressed, without opening the
     * buddies list.
     */
    protected abstract int getBuddyCount();

    protected abstract String getImageEvent();

    protected abstract String getDisplayEvent();

    protected abstract String getCancelEvent();

    protected abstract String getGamesTitle();

    protected abstract void onBuddiesPressed();

    protected abstract void onGamesPressed();

    /**
     * Called on each games click, so each click opens a fresh dialog, which setParams then fills.
     */
    protected abstract UserGamesDialog createGamesDialog();

    public BaseProfileDialog(UserDetails details) {
        userDetails = details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Neither view is attached here: view is the frame with the action bar and profileView is
        // the header, which exists before super.onCreateView runs at the end.
        View view = inflater.inflate(R.layout.np__dialog_user_profile, container, false);
        profileView = inflater.inflate(R.layout.np__layout_user_profile, container, false);

        View profileContainer = profileView.findViewById(R.id.np__user_profile_container);
        profileContainer.setBackgroundColor(this.getResources().getColor(R.color.np__transparent_background_light));

        // On recreation the saved details replace whatever the constructor stored.
        if (savedInstanceState != null) {
            userDetails = (UserDetails) savedInstanceState.getSerializable(BUNDLE_KEY_USER_DETAILS);
        }

        titleView = (TextView) view.findViewById(R.id.np__dialog_action_bar_title);
        titleView.setText(getProfileTitle());
        backButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The cancel event is logged before the dialog is dismissed.
                Analytics.logEvent(getCancelEvent());
                dismissDialog();
            }
        });

        pictureView = (NPCircularImageView) profileView.findViewById(R.id.np__user_profile_picture);
        pictureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent(getImageEvent());
                onPictureClicked();
            }
        });
        progressBar = (ProgressBar) profileView.findViewById(R.id.np__user_profile_picture_progress_bar);
        nameText = (TextView) profileView.findViewById(R.id.np__user_profile_name);
        mottoText = (TextView) profileView.findViewById(R.id.np__user_profile_motto);
        countryText = (TextView) profileView.findViewById(R.id.np__user_profile_details_country);
        xpText = (TextView) profileView.findViewById(R.id.np__user_profile_details_xp);
        separator = profileView.findViewById(R.id.np__user_profile_details_first_separator);
        buddiesButton = (NPButton) profileView.findViewById(R.id.np__user_profile_buddies_button);
        buddiesButton.setText(getBuddiesLabel());
        buddiesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The press is reported first, so it is logged even when a count of zero keeps the
                // list from opening.
                onBuddiesPressed();

                if (getBuddyCount() == 0) {
                    return;
                }

                UserBuddiesFragment f = new UserBuddiesFragment();
                String userId = getDetails().userId;
                // A null userId throws IllegalArgumentException here instead of opening a buddies
                // list with no user.
                if (userId == null) {
                    throw new IllegalArgumentException("putUriInBundle has to accept userId, not null");
                }
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_KEY_USER_ID", userId);
                f.setArguments(bundle);
                openChildDialog(f, "UserBuddies");
            }
        });

        gamesButton = (NPButton) profileView.findViewById(R.id.np__user_profile_games_button);
        // Until ads load, the button shows only the label with no count, and no click listener is
        // set here, so taps do nothing.
        gamesButton.setText(getGamesLabel());
        streamTitle = (TextView) profileView.findViewById(R.id.np__user_profile_stream_title);
        streamTitle.setText(getStreamTitle());

        // Fetch the native ads now
        loader = AdDownloader.getInstance().fetchAds(userDetails.userId, new AdDownloader.DownloadCallback() {

            @Override
            public void onError() {
                // Clearing loader tells onStop that there is no longer a request to cancel.
                BaseProfileDialog.this.loader = null;
                // On failure the games button keeps its bare label and still has no click handler.
                NPLog.e("Failed to fetch native ads, \"Games\" and \"Challenges\" buttons wont work.");
            }

            @Override
            public void onLoaded(ArrayList<NPNativeAdItem> challenges, ArrayList<NPNativeAdItem> installedGames) {
                BaseProfileDialog.this.loader = null;
                BaseProfileDialog.this.setNativeAds(challenges, installedGames);
            }
        });

        // The frame view goes to the base as its container, and the view the base returns becomes
        // this fragment's view.
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, not only the first display.
        Analytics.logEvent(getDisplayEvent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // putSerializable accepts userDetails only because UserDetails is Serializable; the value
        // is restored at the start of onCreateView.
        outState.putSerializable(BUNDLE_KEY_USER_DETAILS, userDetails);
    }

    /**
     * games must be non-null, because its size leads the button label: three games show
     * "3 " followed by the games label. The click handler is replaced each time ads load.
     */
    protected void setNativeAds(ArrayList<NPNativeAdItem> ads, ArrayList<NPNativeAdItem> games) {
        // ads must also be non-null before the games button is tapped, because setParams throws
        // IllegalArgumentException on a null ad list.
        nativeAds = ads;
        installedGames = games;

        gamesButton.setText(String.valueOf(installedGames.size()) + " " + getGamesLabel());

        gamesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onGamesPressed();

                UserGamesDialog userGamesDialog = createGamesDialog();
                // The lists are read from the fields at tap time, so the last successful load is
                // used; ads are shown and clicks are attributed to the user-profile context.
                userGamesDialog.setParams(nativeAds, installedGames, getDetails().userId, NPAdClickContext.USER_PROFILE, true, getGamesTitle());
                openChildDialog(userGamesDialog, "UserGames");
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // A fetch still pending when the fragment stops is cancelled and forgotten; the next
        // onCreateView starts a new fetch.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    protected final UserDetails getDetails() {
        return userDetails;
    }

    protected final void setDetails(UserDetails details) {
        // A null value is stored but nothing is redrawn, so the header keeps showing the previous
        // details.
        userDetails = details;

        if (userDetails != null) {
            showDetails(userDetails);
        }
    }

    /**
     * Expects non-null details and the header views that onCreateView has already found.
     */
    protected void showDetails(UserDetails details) {

        final String pictureUrl = details.imageUrl;

        // Show progress bar
        final NPCircularProgressDrawable drawable = new NPCircularProgressDrawable.Builder(getActivity()).build();
        // The spinner is sized to the picture view's current width and height, so it covers the
        // picture while the image loads.
        drawable.setBounds(0, 0, pictureView.getWidth(), pictureView.getHeight());
        progressBar.setIndeterminateDrawable(drawable);
        progressBar.setVisibility(View.VISIBLE);
        drawable.start();

        // ProfileImageLoadCallback hides the spinner once the picture loads, or retries with the
        // default player picture if the load fails.
        ImageLoader.getInstance().loadImage(pictureUrl, pictureView, ImageLoader.ScaleMode.NONE, 0, 0, false, new ProfileImageLoadCallback(this, pictureUrl, drawable));

        nameText.setText(details.name);

        // TextUtils.isEmpty treats null and an empty motto alike, so either one hides the line
        // instead of leaving it blank.
        if (TextUtils.isEmpty(details.motto)) {
            mottoText.setVisibility(View.GONE);
        } else {
            mottoText.setVisibility(View.VISIBLE);
            mottoText.setText(details.motto);

        }

        // Set country
        String countryCode = details.countryCode;
        // A country code missing from the string entries gives null, which empties the text, while
        // the flag is still looked up from the same code.
        Country country = StringService.getInstance().getEntries().get(countryCode);

        int flagResource = CountryFlags.getFlagResource(getActivity(), countryCode);
        countryText.setText(country == null ? null : country.getValue());
        countryText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(flagResource), null, null, null);

        // Set xp if possible
        UserManager um = UserManager.getInstance();
        // A missing UserManager or missing settings hides the XP line, just as if the indicator
        // were turned off.
        UserSettings settings = (um == null) ? null : um.getSettings();
        // XP and its separator are shown only when settings exist and the global showXPIndicator
        // value is 1.
        if ((settings == null) || (settings.screenSettings.global.showXPIndicator != 1)) {
            separator.setVisibility(View.GONE);
            xpText.setVisibility(View.GONE);
        } else {
            // For 1200 experience this shows "1200 " followed by the localized XP label.
            xpText.setText(String.valueOf(details.totalExperience) + " " + StringLookup.getFormatted(R.string.np__string_service_profile_label_xp_key));
        }

        // Buddies
        buddiesButton.setText(String.valueOf(details.buddiesCount) + " " + getBuddiesLabel());
    }

    @Override
    protected View createHeaderView() {
        // Returns the header inflated in onCreateView; before that call it is null.
        return profileView;
    }

    /**
     * Null until an ad fetch succeeds; the same holds for getInstalledGames.
     */
    protected final ArrayList<NPNativeAdItem> getNativeAds() {
        return nativeAds;
    }

    protected final ArrayList<NPNativeAdItem> getInstalledGames() {
        return installedGames;
    }
}
