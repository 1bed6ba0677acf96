package com.pelverix.android.leaderboard;

/**
 * A player's row in a leaderboard.
 */
public interface LeaderboardEntry {

	String getName();

	String getImageUrl();

	/**
	 * @return The player's position, 1 for the top.
	 */
	int getRank();

	float getScore();
}
