/*
 * Holds one player's entry in a match, filled in by Gson from the SerializedName keys and read
 * through the ChallengePlayer interface. The status is kept as a raw int and converted to
 * MatchUserStatus on each read. The play time is kept as a string and parsed to a float on demand.
 * Equality and hashing depend only on the user id.
 */
package com.pelverix.android.match;

import com.google.gson.annotations.SerializedName;

/**
 * Describes a match user item
 */
public final class MatchUserItem implements ChallengePlayer {

    @SerializedName("userId")
    private String                  userId;
    @SerializedName("name")
    private String                  name;
    @SerializedName("imageUrl")
    private String                  imageUrl;
    @SerializedName("countryCode")
    private String                  countryCode;
    @SerializedName("status")
    private int                     status;
    @SerializedName("playTime")
    private String                  playTime;
    @SerializedName("finalScore")
    private Float                   finalScore;
   
    public MatchUserItem() {
    	
    }
    
	/* (non-Javadoc)
	 * @see com.pelverix.android.match.ChallengePlayer#getUserId()
	 */
    @Override
	public String getUserId() {
		return userId;
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.ChallengePlayer#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.ChallengePlayer#getImageUrl()
	 */
	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.ChallengePlayer#getCountryCode()
	 */
	@Override
	public String getCountryCode() {
		return countryCode;
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.ChallengePlayer#getStatus()
	 */
	@Override
	public MatchUserStatus getStatus() {
		// Codes outside 0 to 4 yield MatchUserStatus.UNSUPPORTED instead of failing.
		return MatchUserStatus.fromCode(status);
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.ChallengePlayer#getFinalScore()
	 */
	@Override
	public Float getFinalScore() {
		// The score is a boxed Float, so a score absent from the JSON comes back as null rather
		// than 0.
		return finalScore;		
	}

	/* (non-Javadoc)
	 * @see com.pelverix.android.match.ChallengePlayer#getPlayTime()
	 */
	@Override
	public float getPlayTime() {
		// The server sends the play time as a decimal string; a player who has not played has none.
		return playTime == null ? 0 : Float.parseFloat(playTime);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only userId feeds the hash, consistent with equals, so two entries for the same user
		// compare equal even when their scores or statuses differ.
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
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
		MatchUserItem other = (MatchUserItem) obj;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "NPMatchUserItem [mUserId=" + userId + ", mName=" + name + ", mImageUrl=" + imageUrl + ", mCountryCode="
				+ countryCode + ", mStatus=" + status + ", mPlayTime=" + playTime + ", mFinalScore=" + finalScore + "]";
	}	
}
