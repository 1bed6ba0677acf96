/*
 * Confirms removing a buddy from the opponent profile: it removes the buddy through the service,
 * passing the current status, then on success resets the button to add-buddy and buddyStatus to
 * UNAVAILABLE.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.ui.profile.OpponentProfileFragment.RemoveBuddyClickListener;

final class RemoveBuddyConfirmListener implements View.OnClickListener {

	final RemoveBuddyClickListener parent;

	RemoveBuddyConfirmListener(final RemoveBuddyClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		Analytics.logEvent("NPA_OPPONENT_ABOUT_TO_UNBUDDY_ALERT_APPROVED");
		parent.owner.showProgress(R.string.np__string_service_status_loading_label_key);
		BuddyService.getInstance().removeBuddy(parent.owner.getDetails().userId, parent.owner.buddyStatus, new BuddyService.ResultCallback() {

			@Override
			public void onComplete(boolean success) {
				parent.owner.hideProgress();
				if (success) {
					parent.owner.styleAddBuddyButton(parent.button);
					parent.owner.buddyStatus = BuddyService.BuddyStatus.UNAVAILABLE;
				} else {
					// On failure the status and button stay as they were, and only a message is
					// shown.
					parent.owner.showOkMessage(R.string.np__string_service_oponent_profile_status_failed_to_remove_buddy_label_key);
				}
			}
		});
	}
}
