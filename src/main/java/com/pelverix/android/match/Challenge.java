package com.pelverix.android.match;

import java.io.Serializable;
import java.util.List;

/**
 * A match as shown in the challenges list. Kept in saved state, so it is Serializable.
 */
public interface Challenge extends Serializable {

	/**
	 * @return The match id.
	 */
	Integer getMatchId();

	/**
	 * @return The server's numeric id of the tournament the match is played in, as a decimal string.
	 */
	String getTournamentId();

	/**
	 * @return The match status.
	 */
	MatchStatus getStatus();

	/**
	 * @return The creation time in epoch seconds, as a decimal string.
	 */
	String getTimeCreated();

	/**
	 * @return The expiration time in epoch seconds, as a decimal string.
	 */
	String getExpirationTime();

	/**
	 * @return The players of the match.
	 */
	List<ChallengePlayer> getUsers();
}
