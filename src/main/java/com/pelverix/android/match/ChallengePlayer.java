package com.pelverix.android.match;

import java.io.Serializable;

/**
 * A player of a match. Kept in saved state through {@link Challenge}, so it is Serializable.
 */
public interface ChallengePlayer extends Serializable {

	String getUserId();

	String getName();

	String getImageUrl();

	String getCountryCode();

	MatchUserStatus getStatus();

	Float getFinalScore();

	/**
	 * @return The play time the server reported, 0 when none.
	 */
	float getPlayTime();
}
