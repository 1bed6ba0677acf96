package com.pelverix.android.leaderboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Describes the server leaderboard/fetch response.
 */
final class LeaderboardResponse {

	@SerializedName("entries")
	private List<LeaderboardResponseEntry> entries;

	public LeaderboardResponse() {
	}

	/**
	 * @return The entries in rank order, or null when the response has none.
	 */
	public List<LeaderboardResponseEntry> getEntries() {
		return entries;
	}
}
