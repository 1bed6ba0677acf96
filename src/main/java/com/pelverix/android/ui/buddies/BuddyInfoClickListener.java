/*
 * Row tap handler for UserBuddiesFragment that opens the tapped buddy's profile dialog, keeping
 * the loading indicator up until ProfileDialogs reports a result.
 */
package com.pelverix.android.ui.buddies;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.profile.ProfileDialogs;

final class BuddyInfoClickListener implements View.OnClickListener {
    
    final UserBuddiesFragment fragment;
    
    BuddyInfoClickListener(final UserBuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        Analytics.logEvent("NPA_PLAYER_BUDDIES_INFO_PRESSED");
        
        // No header or footer views are added to this list, so the list position indexes the
        // adapter directly.
        final int position = this.fragment.buddiesList.getPositionForView(v);
        this.fragment.showProgress(R.string.np__string_service_status_loading_label_key);
        ProfileDialogs.showProfileFor(((BuddyItem) this.fragment.adapter.getItem(position)).getId(), this.fragment, new ProfileDialogs.OnProfileResultListener() {
            
            @Override
            public void onProfileResult(int result) {
                fragment.hideProgress();
                // Only FAILED shows a message; any other result just hides the indicator.
                if (result == ConfirmResults.FAILED) {
                    fragment.showOkMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
                }
            }
        });
    }
}
