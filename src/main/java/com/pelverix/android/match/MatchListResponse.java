/*
 * Gson target for the fetch-matches response body, whose "matches" array becomes a list of
 * MatchItem objects.
 */
package com.pelverix.android.match;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Describes the server fetch matches response.
 */
final class MatchListResponse {
	
	@SerializedName("matches")
	private List<MatchItem> matches;
	
	public MatchListResponse() {
	}
	
	public List<MatchItem> getMatches() {
		return matches;
	}
}
