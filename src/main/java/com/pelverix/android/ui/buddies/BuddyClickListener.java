/*
 * Row tap handler for BuddiesFragment that opens the tapped user's profile, keeping a loading
 * indicator up until ProfileDialogs reports back and showing an error message if the fetch failed.
 */
package com.pelverix.android.ui.buddies;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.profile.ProfileDialogs;

final class BuddyClickListener implements View.OnClickListener {
    
    final BuddiesFragment fragment;
    
    BuddyClickListener(final BuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        Analytics.logEvent("NPA_BUDDIES_TAPPED_BUDDY");
        // Maps the tapped view back to its row; no header views are added, so the list position
        // indexes the adapter directly.
        final int position = this.fragment.buddiesList.getPositionForView(v);
        this.fragment.showProgress(R.string.np__string_service_status_loading_label_key);
        ProfileDialogs.showProfileFor(((BuddyListItem) this.fragment.adapter.getItem(position)).getId(), this.fragment, new ProfileDialogs.OnProfileResultListener() {
            
            @Override
            public void onProfileResult(final int result) {
                fragment.hideProgress();
                // Only FAILED shows a message; any other result just hides the indicator.
                if (result == ConfirmResults.FAILED) {
                    fragment.showOkMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
                }
            }
        });
    }

}
