package com.pelverix.android.ui.buddies;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.profile.ProfileDialogs;

/**
 * Opens the tapped user's profile, with a progress dialog shown until the result arrives.
 */
final class BuddySearchTapListener implements View.OnClickListener {
	final BuddySearchDialog dialog;

	/**
	 * Constructor
	 * 
	 * @param dialog
	 */
	BuddySearchTapListener(BuddySearchDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		Analytics.logEvent("NPA_BUDDIES_SEARCH_TAPPED_BUDDY");
		
		// On user friend press, show his profile
        final int position = dialog.resultsList.getPositionForView(v);

    	// Show the profile in a progress dialog
    	dialog.showProgress(R.string.np__string_service_status_loading_label_key);
        
		// Fetch the tapped user's profile
		final UserItem userItem = (UserItem) dialog.adapter.getItem(position);
		final String buddyId = userItem.getId();
		
		ProfileDialogs.showProfileFor(buddyId, dialog, new ProfileDialogs.OnProfileResultListener() {
			@Override
			public void onProfileResult(int result) {
				// Progress is hidden for every result. Only FAILED also shows an error message.
				dialog.hideProgress();
				if (result == ConfirmResults.FAILED) {
					// Show a failed dialog instead
					dialog.showOkMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
				}
			}
		});
	}
}
