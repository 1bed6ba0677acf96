/*
 * Attaches the gender spinner's selection listener when run from the spinner's message queue,
 * after the fragment's initial selection. Each later selection logs a filled event and clears
 * genderTracked, so the next touch on the spinner logs a focus event again.
 */
package com.pelverix.android.ui.profile;

import android.view.View;
import android.widget.AdapterView;

import com.pelverix.android.analytics.Analytics;

final class GenderSpinnerSetup implements Runnable {
	private final EditUserProfileFragment fragment;

	GenderSpinnerSetup(EditUserProfileFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Analytics.logEvent("NPA_EDIT_USER_PROFILE_FILLED_GENDER");
				fragment.genderTracked = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
}
