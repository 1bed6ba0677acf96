package com.pelverix.android.match;

import com.c.a.a.ac;

import java.util.List;

/**
 * Describes the server fetch matches response.
 */
final class MatchListResponse {
	
	@ac(a="matches")
	private List<MatchItem> matches;
	
	public MatchListResponse() {
	}
	
	/**
	 * Returns the held list itself. parseMatches iterates it directly.
	 */
	public List<MatchItem> getMatches() {
		return matches;
	}
}
