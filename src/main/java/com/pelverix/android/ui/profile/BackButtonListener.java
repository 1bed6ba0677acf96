/*
 * Handles the profile editor's back button. It always logs a cancel event, then asks the fragment
 * whether the form differs from the stored profile. With unsaved changes it shows a two-button
 * dialog: the persist choice runs the normal save path through acceptChanges, and the leave choice
 * closes the editor. Without changes it closes at once.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;

final class BackButtonListener implements View.OnClickListener {
	private final EditUserProfileFragment fragment;

	BackButtonListener(EditUserProfileFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_CANCELLED");
		if (fragment.hasUnsavedChanges()) {
			Analytics.logEvent("NPA_EDIT_USER_PROFILE_SHOULD_LEAVE_WITHOUT_SAVE_ALERT");
			// The first string is the message, then the positive and negative labels; the two
			// listeners follow in that same positive, negative order.
			fragment.showChoiceDialog(R.string.np__string_service_profile_edit_leave_without_save_alert_label_key,
										R.string.np__string_service_profile_edit_leave_without_save_alert_persist_label_key,
										R.string.np__string_service_profile_edit_leave_without_save_alert_leave_label_key,
										new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												Analytics.logEvent("NPA_EDIT_USER_PROFILE_SHOULD_LEAVE_WITHOUT_SAVE_PERSIST");
												fragment.acceptChanges();
											}
										},
							            new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												Analytics.logEvent("NPA_EDIT_USER_PROFILE_SHOULD_LEAVE_WITHOUT_SAVE_LEAVE");
												fragment.dismissDialog();
											}
										});
			
		} else {
			fragment.dismissDialog();
		}
	}
	
}
