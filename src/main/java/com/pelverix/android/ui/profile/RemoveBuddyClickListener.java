package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;

/**
 * Removes the opponent shown in parent's profile fragment from the buddy list when clicked, with
 * progress shown while the request runs.
 */
final class RemoveBuddyClickListener implements View.OnClickListener {

    final CancelBuddyRequestClickListener parent;

    RemoveBuddyClickListener(final CancelBuddyRequestClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final View view) {
        Analytics.logEvent("NPA_OPPONENT_REMOVE_BUDDY_PRESSED");
        parent.fragment.showProgress(R.string.np__string_service_status_loading_label_key);
        BuddyService.getInstance().removeBuddy(parent.fragment.getDetails().userId,
                parent.fragment.buddyStatus, new BuddyService.ResultCallback() {
            @Override
            public final void onComplete(final boolean success) {
                // Progress is hidden on both success and failure, before any other handling.
                parent.fragment.hideProgress();
                if (success) {
                    OpponentProfileFragment.onBuddyRemoved(parent.fragment, parent.details);
                    // Set only after onBuddyRemoved, so that call still sees the previous status.
                    parent.fragment.buddyStatus = BuddyService.BuddyStatus.UNAVAILABLE;
                } else {
                    final int messageRes = R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_failed_error_key;
                    parent.fragment.showOkMessage(messageRes);
                }
            }
        });
    }
}
