/*
 * A leaderboard row that Gson fills from one element of the leaderboard/fetch "entries" array,
 * matching each field by its SerializedName key; a key the server leaves out stays null or 0.
 */
package com.pelverix.android.leaderboard;

import com.google.gson.annotations.SerializedName;

/**
 * A leaderboard row as the server sends it in leaderboard/fetch.
 */
final class LeaderboardResponseEntry implements LeaderboardEntry {

	@SerializedName("name")
	private String name;
	@SerializedName("imageUrl")
	private String imageUrl;
	@SerializedName("rank")
	private int rank;
	@SerializedName("score")
	private float score;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public int getRank() {
		return rank;
	}

	@Override
	public float getScore() {
		return score;
	}
}
