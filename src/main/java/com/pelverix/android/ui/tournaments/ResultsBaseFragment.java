/*
 * Shared base for tournament results pages. onCreateView inflates the layout, adds a native-ads
 * footer to the list and attaches a ResultsAdapter. The adapter asks the subclass's isResultValid
 * for its mode, and its row taps open the player's profile. Ads are fetched on first show and
 * reported as viewed on first hide. The action bar offers a post button and an up button that acts
 * like back. Subclasses reach the play-again button and adapter through the getters, and supply
 * the subtitle, the validity check and a tap hook.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ads.AdDownloader;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ads.NPNativeAdItem;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.ads.NPNativeAdsView;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.common.TabFragment;
import com.pelverix.android.ui.profile.ProfileDialogs;
import com.pelverix.android.ui.stream.GamestreamPostDialog;

import java.util.List;

public abstract class ResultsBaseFragment extends TabFragment {

    private NPButton playAgainButton;
    ListView listView;
    ResultsAdapter adapter;

    private NPNativeAdsView adsView;

    /**
     * Subclasses read the button and adapter after calling super.onCreateView; both are null
     * before that.
     */
    protected final NPButton getPlayAgainButton() {
        return playAgainButton;
    }

    protected final ResultsAdapter getResultsAdapter() {
        return adapter;
    }

    protected abstract void onPlayerTapped(final String userId);
    /**
     * The adapter reaches this through ModeProvider.isRandom, which calls it each time it is asked
     * rather than caching one answer.
     */
    protected abstract boolean isResultValid();
    /**
     * Called from onCreateView to title the ads footer, so it must work before the subclass's own
     * view setup.
     */
    protected abstract String getSubtitle();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // create the view for this fragment
        final View view = inflater.inflate(R.layout.np__fragment_tournament_results, container, false);

        // initialize the play again button
        playAgainButton = (NPButton)view.findViewById(R.id.np__tournament_results_play_again_button);

        // initialize the result list
        listView = (ListView)view.findViewById(R.id.np__tournament_results_list);

        // add the native ads footer to the list
        adsView = new NPNativeAdsView(getActivity());
        adsView.setTitle(getSubtitle());
        // The footer is added before setAdapter; on older Android versions ListView rejects
        // addFooterView once an adapter is set.
        listView.addFooterView(adsView);
        listView.invalidate();

        // initiate the tournament results adapter
        adapter = new ResultsAdapter(ResultsBaseFragment.this.getActivity(),
            new ResultsAdapter.ModeProvider() {
                @Override
                public boolean isRandom() {
                    return ResultsBaseFragment.this.isResultValid();
                }
            });
        // attach the on tap callback for the adapter
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int position = listView.getPositionForView(v);
                final ResultPlayerItem item = (ResultPlayerItem)adapter.getItem(position);

                // onPlayerTapped runs first for the subclass's analytics. The profile dialog then
                // opens behind a progress spinner, which the result listener hides. A FAILED
                // result shows an error message.
                onPlayerTapped(item.userId);

                // open the sub window and show the profile
                showProgress(R.string.np__string_service_status_loading_label_key);
                ProfileDialogs.showProfileFor(
                    ((ResultPlayerItem)adapter.getItem(position)).userId,
                    ResultsBaseFragment.this,
                    new ProfileDialogs.OnProfileResultListener() {
                        @Override
                        public void onProfileResult(int resultCode) {
                            hideProgress();
                            if (resultCode == ConfirmResults.FAILED) {
                                showOkMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
                            }
                        }
                });
            }
        });

        // attach the adapter to the list
        listView.setAdapter(adapter);

        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    protected void onFirstShow() {
        // query the ad service for ads
        final AdDownloader adService = AdDownloader.getInstance();
        adService.fetchNativeAds(new AdDownloader.NativeAdsCallback() {
            @Override
            public void onSuccess(final List<NPNativeAdItem> ads) {
                // populate the ads container
                if (adsView != null) {
                    // Ads fetched on first show fill the footer; a failed fetch only logs and
                    // leaves it empty.
                    adsView.setAds(ads);
                }
            }

            @Override
            public void onFailure() {
                NPLog.e("getNativeAds failed, no ads will be displayed");
            }
        });
    }

    @Override
    protected void onFirstHide() {
        // A view is reported only when the footer holds at least one ad. It is posted under the
        // GAME_RESULTS context as the GENERAL type.
        if (adsView == null) {
            return;
        }

        final List<NPNativeAdItem> ads = adsView.getAds();
        if (ads == null || ads.isEmpty()) {
            return;
        }

        // in case ads were displayed to the user, post a view
        // (regardless of whether it appeared on screen or not)
        final AdDownloader adService = AdDownloader.getInstance();
        adService.postAdsViewed(ads, NPAdClickContext.GAME_RESULTS, AdDownloader.AdType.GENERAL);
    }

    @Override
    protected final boolean shouldShowHomeAsUp() {
    	return true;
    }
    
    @Override
    protected final boolean shouldHaveOptionsMenu() {
        return true;
    }

    @Override
    protected final int getIconResource() {
    	return R.drawable.np__action_bar_icon_padding;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.np__menu_results_action_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final int itemId = item.getItemId();
    	if (itemId == R.id.np__results_action_bar_post_button) {
                Analytics.logEvent("NPA_TOURNAMENT_RESULTS_POST_PRESSED");
                openChildDialog(new GamestreamPostDialog(), "GamestreamPost");
                return true;
    	}
    	// The up button behaves the same as the system back button.
    	if (itemId == android.R.id.home) {
            	getActivity().onBackPressed();
            	return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onMenuVisibilityChanged(final Menu menu, final boolean visible) {
        MenuItem menuItem = menu.findItem(R.id.np__results_action_bar_post_button);
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

}
