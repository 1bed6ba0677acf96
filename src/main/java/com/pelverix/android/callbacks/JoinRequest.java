package com.pelverix.android.callbacks;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A request to join a tournament: what kind of game, in which tournament, against whom and in
 * which match. Handed to the loading screen in its arguments, so it is Serializable.
 */
public final class JoinRequest implements Serializable {

	/**
	 * The kind of game requested.
	 */
	public enum RequestType {
		Random, Buddies
	}

	public RequestType type;

	/**
	 * The tournament to play.
	 */
	public ChallengeInfo challenge;

	/**
	 * The ids of the buddies to play against.
	 */
	public ArrayList<String> buddyIds;

	/**
	 * The match to join, or null for none.
	 */
	public Integer matchId;

	public JoinRequest() {
	}
}
