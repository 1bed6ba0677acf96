/*
 * Gson fills the list from the "results" key; without that key, getResults returns null.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class SearchResponse {

	@SerializedName("results")
	private List<UserSearchResult> results;

	public List<UserSearchResult> getResults() {

		return results;
	}
}
