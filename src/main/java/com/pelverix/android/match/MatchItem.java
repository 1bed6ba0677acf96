/*
 * Holds one match, filled in by Gson from the server's JSON under the SerializedName keys, and
 * read through the Challenge interface. The status is stored as a raw int and turned into a
 * MatchStatus on each read. The users are copied into a new ChallengePlayer list on each call to
 * getUsers. Equality and hashing depend only on the match id.
 */
package com.pelverix.android.match;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a Match item
 */
final class MatchItem implements Challenge {

    @SerializedName("id")
    private Integer                 matchId;
    @SerializedName("tournamentId")
    private String                  tournamentId;
    @SerializedName("creatorUserId")
    private String                  creatorUserId;
    @SerializedName("status")
    private int                     status;
    @SerializedName("timeCreated")
    private String                  timeCreated;
    @SerializedName("expirationTime")
    private String                  expirationTime;
    @SerializedName("users")
    private List<MatchUserItem>     users;
    
    public MatchItem() {
    	
    }
    
	/* (non-Javadoc)
	 * @see com.pelverix.android.match.Challenge#getMatchId()
	 */
    @Override
	public Integer getMatchId() {
		return matchId;
	}
	
	/* (non-Javadoc)
	 * @see com.pelverix.android.match.Challenge#getTournamentId()
	 */
	@Override
	public String getTournamentId() {
		return tournamentId;
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.Challenge#getStatus()
	 */
	@Override
	public MatchStatus getStatus() {
		// An unknown status code, for example 5, yields MatchStatus.UNSUPPORTED rather than an
		// exception.
		return MatchStatus.fromCode(status);
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.Challenge#getTimeCreated()
	 */
	@Override
	public String getTimeCreated() {
		return this.timeCreated;
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.Challenge#getExpirationTime()
	 */
	@Override
	public String getExpirationTime() {
		return expirationTime;
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.Challenge#getUsers()
	 */
	@Override
	public List<ChallengePlayer> getUsers() {
		
		// A new list is built because a List of MatchUserItem cannot be returned as a List of
		// ChallengePlayer; adding or removing entries changes only the copy, while the
		// MatchUserItem objects themselves are shared.
		List<ChallengePlayer> result = new ArrayList<ChallengePlayer>();
		
		for (MatchUserItem user : this.users) {
			result.add(user);
		}
		
		return result;
	}

	@Override	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only matchId feeds the hash, which keeps it consistent with equals; a null id hashes as
		// 0, and two items that both have null ids compare equal.
		result = prime * result + ((matchId == null) ? 0 : matchId.hashCode());
		return result;
	}

	@Override	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MatchItem other = (MatchItem) obj;
		if (matchId == null) {
			if (other.matchId != null)
				return false;
		} else if (!matchId.equals(other.matchId))
			return false;
		return true;
	}

	@Override	
	public String toString() {
		return "NPMatchItem [mId=" + matchId + ", mTournamentId=" + tournamentId + ", mCreatorUserId=" + creatorUserId
				+ ", mStatus=" + status + ", mTimeCreated=" + timeCreated + ", mExpirationTime=" + expirationTime
				+ ", mUsers=" + users + "]";
	}	
}
