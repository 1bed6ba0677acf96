/*
 * Drives city suggestions and the city analytics event for the profile editor. Suggestions are
 * fetched only while a country is selected, and only when the city text grows across two
 * characters. They are dropped when the text shrinks back below two. Results go into the
 * fragment's city adapter.
 */
package com.pelverix.android.ui.profile;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.strings.StringService;

import java.util.List;

final class CityTextWatcher implements TextWatcher {
	private final EditUserProfileFragment fragment;
	/**
	 * Counter that tags each fetch; a reply is used only if no newer fetch or clear has happened
	 * since it was issued.
	 */
	private int fetchGeneration;

	CityTextWatcher(EditUserProfileFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (fragment.cityTracked && !TextUtils.isEmpty(s)) {
			Analytics.logEvent("NPA_EDIT_USER_PROFILE_FILLED_CITY");
			fragment.cityTracked = false;
		}
		
		if (fragment.selectedCountry != null) {
			int length = s.length();
			// Length before this edit: typing a second letter gives length 2, count 1 and before
			// 0, so oldLength is 1 and the threshold is crossed; later letters leave oldLength at
			// 2 or more and fetch nothing.
			int oldLength = length - count + before;
			// Cities are requested once at least 2 characters were typed
			if (length >= 2
					&& oldLength < 2) {
				// Await more cities from the city server
				final int generation = ++fetchGeneration;
				StringService.getInstance().fetchCities(fragment.selectedCountry.getKey(), s.toString(), new StringService.CitiesCallback() {
					
					@Override
					public void onCitiesLoaded(List<String> cities) {
						if (cities != null && generation == fetchGeneration) {
							for (String city : cities) {
								fragment.cityAdapter.add(city);
							}
						}
					}
				});
			} else if (length < 2
					&& oldLength >= 2) {
				// Bumping the counter makes any reply still in flight stale, so it cannot refill
				// the list just cleared.
				fetchGeneration++;
				fragment.cityAdapter.clear();
			}
		} 
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
}
