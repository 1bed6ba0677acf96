package com.pelverix.android.ui.buddies;

/**
 * Receives the tap on a buddy row's button, with the id of the row's user.
 */
interface BuddyActionCallback {

	void onBuddyAction(String buddyId);
}
