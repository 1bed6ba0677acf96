package com.pelverix.android.tournament;

/**
 * This class is used to packs a player's progress update.
 *
 */
public final class TournamentPlayerUpdate {

    /**
     * An immutable snapshot from one pulse. State is null for an unknown wire value, and score is
     * null when the pulse carried none.
     */
    private final String userId;
    private final PlayerState state;
    private final Float score;

    public TournamentPlayerUpdate(final String userId, final PlayerState state, final Float score) {
        this.userId = userId;
        this.state = state;
        this.score = score;
    }

    /**
     * @return The current progress score.
     */
    public Float getScore() {
        return score;
    }

    /**
     * @return The user id of the player that has been updated.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return The updated state of the player.
     */
    public PlayerState getState() {
        return state;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuilder("NPTournamentPlayerUpdate [_userId=").append(userId).append(", _state=").append(state).append(", _score=")
                .append(score).append("]").toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Identity is userId alone, matching equals. Two updates for the same user with different
        // states or scores are equal, so a set keeps only one of them.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TournamentPlayerUpdate other = (TournamentPlayerUpdate) obj;
        // Ids are compared case-sensitively. Two null ids count as equal.
        if (userId == null) {
            if (other.userId != null) {
                return false;
            }
        } else if (!userId.equals(other.userId)) {
            return false;
        }
        return true;
    }

}
