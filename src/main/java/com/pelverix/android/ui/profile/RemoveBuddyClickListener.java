/*
 * Handles the remove-buddy tap on an opponent profile. It logs the press, shows a loading
 * indicator, and asks BuddyService to remove the buddy. The request uses the owner's user id and
 * current buddy status, both reached through the parent listener. On success the parent's button
 * is restyled as an add-buddy button and the status becomes UNAVAILABLE; on failure an OK message
 * is shown.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.ui.profile.OpponentProfileFragment.CancelBuddyRequestClickListener;

final class RemoveBuddyClickListener implements View.OnClickListener {

    final CancelBuddyRequestClickListener parent;

    RemoveBuddyClickListener(final CancelBuddyRequestClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final View view) {
        Analytics.logEvent("NPA_OPPONENT_REMOVE_BUDDY_PRESSED");
        parent.owner.showProgress(R.string.np__string_service_status_loading_label_key);
        BuddyService.getInstance().removeBuddy(parent.owner.getDetails().userId,
                parent.owner.buddyStatus, new BuddyService.ResultCallback() {
            @Override
            public final void onComplete(final boolean success) {
                // The progress indicator is hidden before either outcome is handled, so it never
                // stays up after the callback.
                parent.owner.hideProgress();
                if (success) {
                    parent.owner.styleAddBuddyButton(parent.button);
                    // Set only after styleAddBuddyButton, as RemoveBuddyConfirmListener does.
                    parent.owner.buddyStatus = BuddyService.BuddyStatus.UNAVAILABLE;
                } else {
                    final int messageRes = R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_failed_error_key;
                    parent.owner.showOkMessage(messageRes);
                }
            }
        });
    }
}
