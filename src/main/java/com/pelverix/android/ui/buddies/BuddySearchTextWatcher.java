/*
 * Runs a user search through BuddyService on every change of the search box text and shows the
 * results in the dialog's list. Each change first clears the adapter and hides the results
 * container. A counter tags each request so that late answers for older text are dropped.
 */
package com.pelverix.android.ui.buddies;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.buddies.UserSearchResult;

import java.util.ArrayList;
import java.util.List;

final class BuddySearchTextWatcher implements TextWatcher {
	final BuddySearchDialog dialog;
	/**
	 * Incremented on every text change, including when the text becomes empty, so any search still
	 * in flight becomes stale.
	 */
	private int queryCount;

	/**
	 * Constructor
	 * 
	 * @param dialog
	 */
	BuddySearchTextWatcher(BuddySearchDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// remove any visible results
		dialog.adapter.clear();
		dialog.resultsContainer.setVisibility(View.INVISIBLE);
		final int query = ++queryCount;
		
		// only search if we have text
		if (s.length() > 0) {
			Analytics.logEvent("NPA_BUDDIES_SEARCH_EXECUTED", "search", s.toString());
			
			// Only the callback for the latest text change may replace the list.
			BuddyService.getInstance().searchUsers(s.toString(), new BuddyService.SearchCallback() {
				@Override
				public void onSearchResults(List<UserSearchResult> results) {
					// For example, typing a then ab starts queries 1 and 2, and if query 1's
					// results arrive after that, queryCount is 2 and they are ignored. Null or
					// empty results leave the container hidden.
					if (query == queryCount && results != null && !results.isEmpty()) {
						List<UserItem> matches = new ArrayList<UserItem>();
						for (UserSearchResult result : results) {
							final UserItem user = new UserItem(result);
							matches.add(user);
						}
						dialog.resultsContainer.setVisibility(View.VISIBLE);
						dialog.adapter.setItems(matches);
					}
				}
			});
		}
	}

	/**
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// no-op
	}

	/**
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// no-op
	}
}
