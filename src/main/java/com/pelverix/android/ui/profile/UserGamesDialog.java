/*
 * Lists a user's installed games with an optional footer of native ads. Callers pass everything
 * through setParams, which writes it into the fragment's arguments. onCreateView reads those
 * values back, builds the list and footer, and hands taps to GamesAdClickListener, so setParams
 * has to be called before the dialog is shown. Subclasses decide what happens on display, on
 * scroll to end, when ads load, on an ad click and on cancel. dismissDialog reports the ads as
 * viewed before closing when they were shown.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.ads.AdDownloader;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ads.NPNativeAdItem;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.ads.NPNativeAdsView;
import com.pelverix.android.ui.ads.NativeAdsAdapter;
import com.pelverix.android.ui.ads.NativeAdsListener;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.common.ScrollEndDetector;

import java.util.ArrayList;

public abstract class UserGamesDialog extends BaseDialogFragment {

    /**
     * Package-private, like adapter and userId, because GamesAdClickListener reads them to find
     * the tapped game and the opponent.
     */
    ListView gamesList;
    NativeAdsAdapter adapter;

    private NPNativeAdsView adsView;
    private ArrayList<NPNativeAdItem> nativeAds;
    private ArrayList<NPNativeAdItem> installedGames;
    private NPAdClickContext clickContext;
    private boolean showAds;
    private TextView titleView;
    private ImageButton backButton;

    private String title;

    String userId;

    /**
     * Argument keys written by setParams and read in onCreateView.
     */
    private static final String BUNDLE_KEY_NATIVE_ADS = "BUNDLE_KEY_NATIVE_ADS";
    private static final String BUNDLE_KEY_INSTALLED_GAMES = "BUNDLE_KEY_INSTALLED_GAMES";
    private static final String BUNDLE_KEY_USER_ID = "BUNDLE_KEY_USER_ID";
    private static final String BUNDLE_KEY_CLICK_CONTEXT = "BUNDLE_KEY_CLICK_CONTEXT";
    private static final String BUNDLE_KEY_TITLE = "BUNDLE_KEY_TITLE";
    private static final String BUNDLE_KEY_SHOW_ADS = "BUNDLE_KEY_SHOW_ADS";

    /**
     * Every argument except showAds must be non-null; the first null throws
     * IllegalArgumentException before setArguments runs, so no partial bundle is stored.
     */
    public final void setParams(ArrayList<NPNativeAdItem> nativeAds, ArrayList<NPNativeAdItem> installedGames, final String userId, final NPAdClickContext clickContext, final boolean showAds, final String title) {
        Bundle b = new Bundle();

        if (nativeAds == null) {
            throw new IllegalArgumentException("putParamsInBundle has to accept nativeAds, not null");
        } else {
            b.putParcelableArrayList(BUNDLE_KEY_NATIVE_ADS, nativeAds);
        }

        if (installedGames == null) {
            throw new IllegalArgumentException("putParamsInBundle has to accept nativeAds, not null");
        } else {
            b.putParcelableArrayList(BUNDLE_KEY_INSTALLED_GAMES, installedGames);
        }

        if (userId == null) {
            throw new IllegalArgumentException("putParamsInBundle has to accept userId, not null");
        } else {
            b.putString(BUNDLE_KEY_USER_ID, userId);
        }

        if (clickContext == null) {
            throw new IllegalArgumentException("putParamsInBundle has to accept clickContext, not null");
        } else {
            b.putSerializable(BUNDLE_KEY_CLICK_CONTEXT, clickContext);
        }

        if (title == null) {
            throw new IllegalArgumentException("putParamsInBundle has to accept title, not null");
        } else {
            b.putString(BUNDLE_KEY_TITLE, title);
        }

        b.putBoolean(BUNDLE_KEY_SHOW_ADS, showAds);

        // The values are kept in the fragment arguments, which the platform restores when the
        // fragment is recreated, so the list survives that.
        this.setArguments(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments only an error is logged and the fields keep their defaults: the title
        // is empty, the lists are null and showAds is false.
        if (arguments == null) {
            NPLog.e("NPDialogFragmentUserGames has no bundle arguments!");
        } else {
            // Each value is read only when its key is present, so a missing key leaves that field
            // at its default.
            if (arguments.containsKey(BUNDLE_KEY_NATIVE_ADS)) {
                nativeAds = arguments.getParcelableArrayList(BUNDLE_KEY_NATIVE_ADS);
            }

            if (arguments.containsKey(BUNDLE_KEY_INSTALLED_GAMES)) {
                installedGames = arguments.getParcelableArrayList(BUNDLE_KEY_INSTALLED_GAMES);
            }

            if (arguments.containsKey(BUNDLE_KEY_USER_ID)) {
                userId = arguments.getString(BUNDLE_KEY_USER_ID);
            }

            if (arguments.containsKey(BUNDLE_KEY_CLICK_CONTEXT)) {
                clickContext = (NPAdClickContext) arguments.getSerializable(BUNDLE_KEY_CLICK_CONTEXT);
            }

            if (arguments.containsKey(BUNDLE_KEY_SHOW_ADS)) {
                showAds = arguments.getBoolean(BUNDLE_KEY_SHOW_ADS);
            }

            if (arguments.containsKey(BUNDLE_KEY_TITLE)) {
                title = arguments.getString(BUNDLE_KEY_TITLE);
            }
        }

        View view = inflater.inflate(R.layout.np__dialog_user_games, container, false);
        titleView = (TextView) view.findViewById(R.id.np__dialog_action_bar_title);
        titleView.setText(title);
        backButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Goes through dismissDialog, so the ad-viewed report and onCancelled also run for
                // the back button.
                dismissDialog();
            }
        });
        gamesList = (ListView) view.findViewById(R.id.np__native_ads_list);

        // Taps on rows go to a GamesAdClickListener bound to this dialog, and the adapter's loaded
        // callback is forwarded to the onAdsLoaded hook.
        adapter = new NativeAdsAdapter(getActivity(), clickContext, new GamesAdClickListener(this), new NativeAdsListener() {
            @Override
            public void onAdsLoaded() {
                UserGamesDialog.this.onAdsLoaded();
            }
        });

        adsView = new NPNativeAdsView(getActivity());
        adsView.setTitle(StringLookup.getFormatted(R.string.np__string_service_opponent_games_subtitle_label_key));
        // The footer is added before setAdapter, which ListView on older platform versions
        // requires.
        gamesList.addFooterView(adsView);
        gamesList.invalidate();

        gamesList.setAdapter(adapter);

        // Reaching the end of the list calls the onScrolled hook.
        gamesList.setOnScrollListener(new ScrollEndDetector(new ScrollEndDetector.ScrollEndListener() {
            @Override
            public void onScrollEnd() {
                UserGamesDialog.this.onScrolled();
            }

        }, null));

        // Installed games always go to the adapter; ads reach the footer only when showAds is
        // true, and otherwise the footer keeps only its title.
        adapter.setInstalledGames(installedGames);
        if (showAds) {
            adsView.setAds(nativeAds);
        }

        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDisplayed runs on every resume, not only the first.
        onDisplayed();
    }

    @Override
    public final void dismissDialog() {

        // Ads count as viewed only when they were shown. This runs before onCancelled and the
        // actual close, and because dismissDialog is final, subclasses cannot skip it.
        if (showAds) {
            AdDownloader.getInstance().postAdsViewed(nativeAds, clickContext, AdDownloader.AdType.PROFILE);
        }

        onCancelled();
        super.dismissDialog();
    }

    protected abstract void onAdsLoaded();

    protected abstract void onAdClicked();

    protected abstract void onDisplayed();

    protected abstract void onCancelled();

    protected abstract void onScrolled();
}
