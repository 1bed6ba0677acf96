package com.pelverix.android.match;

/**
 * The id of a match created by {@link MatchManager#createMatch} or {@link MatchManager#createRandomMatch}.
 */
public final class MatchId extends MatchResult<String> {

	public MatchId(final String matchId) {
		super(matchId);
	}

	/**
	 * @return The match id, a decimal string.
	 */
	public String getMatchId() {
		return getValue();
	}
}
