/*
 * Wraps the challenge list from MatchManager.fetchMatches; getChallenges returns the same list
 * object the constructor received.
 */
package com.pelverix.android.match;

import java.util.List;

/**
 * The matches returned by {@link MatchManager#fetchMatches}.
 */
public final class MatchList extends MatchResult<List<Challenge>> {

	public MatchList(final List<Challenge> challenges) {
		super(challenges);
	}

	public List<Challenge> getChallenges() {
		return getValue();
	}
}
