package com.pelverix.android.tournament;

import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;

/**
 * Represents a player in the tournament.
 *
 */
public final class TournamentPlayer {

    /**
     * The unique identifier for the player.
     */
    public final String userId;
    /**
     * The display name for the player.
     */
    public final String name;
    /**
     * URL of the player's image.
     */
    public final String imageUrl;
    /**
     * The player's country code.
     */
    public final String countryCode;
    /**
     * The level of the player.
     */
    public final int level;
    /**
     * The xp the player currently has.
     */
    public final int xp;
    /**
     * The type of the player.
     */
    private PlayerType type;

    /**
     * Represent the state of the player in the tournament.
     */
    private PlayerState state;

    /**
     * The progress score of the player, or null if none has been set.
     */
    private Float score;

    /**
     * userId and the profile fields are fixed. Type, state and score stay mutable. Score starts as
     * null, which means no score has been set.
     */
    private TournamentPlayer(final String playerId, final PlayerType type, final PlayerState state, final String name, final String imageUrl,
            final String countryCode, final int xp, final int level) {
        this.userId = playerId;
        this.type = type;
        this.state = state;
        this.name = name;
        this.imageUrl = imageUrl;
        this.countryCode = countryCode;
        this.xp = xp;
        this.level = level;
        this.score = null;
    }

    /**
     * Every public instance starts in PlayerState.NotStarted.
     */
    public TournamentPlayer(final String userId, final PlayerType type, final String name, final String imageUrl, final String countryCode,
            final int xp, final int level) {
        this(userId, type, PlayerState.NotStarted, name, imageUrl, countryCode, xp, level);
    }

    /**
     * Sets the state of the player.
     *
     * @param playerState
     *            PlayerState to set the the player to.
     */
    public void setState(final PlayerState playerState) {
        state = playerState;
    }

    /**
     * Gets the player type of the team member.
     *
     * @return The {@link PlayerType}.
     */
    public PlayerType getType() {
        return type;
    }

    /**
     * Returns the state of the player in the match.
     *
     * @return The {@link PlayerState}.
     */
    public PlayerState getState() {
        return state;
    }

    /**
     * Sets the score of the player.
     *
     * @param score
     */
    public void setScore(final Float score) {
        this.score = score;
    }

    /**
     * @return The current score of the player.
     */
    public Float getScore() {
        return score;
    }

    /**
     * @return true if the player is not a human.
     */
    public boolean isAi() {
        // Any type other than Human counts as AI, including a null type from an unknown wire code.
        return type != PlayerType.Human;
    }

    /**
     * @return true if the player is the currently logged in user.
     */
    public boolean isLocalUser() {
        // The logged-in user is looked up on every call. A missing manager, settings, details or
        // id gives false instead of throwing.
        final UserManager mgr = UserManager.getInstance();
        if (mgr == null) {
            return false;
        }
        final UserSettings settings = mgr.getSettings();
        if (settings == null) {
            return false;
        }
        final UserSettings.UserDetails details = settings.userDetails;
        if (details == null) {
            return false;
        }
        final String userId = details.userId;
        if (userId == null) {
            return false;
        }
        // Case is ignored here, so "AbC" matches "abc".
        return userId.equalsIgnoreCase(this.userId);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash uses only userId, matching equals. Changing state, score or type never moves a
        // player between hash buckets.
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
        // The class is final, so this check accepts exactly the same objects as instanceof would.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TournamentPlayer other = (TournamentPlayer) obj;
        // Two players are equal when their ids are equal, case-sensitively, or both null. Name,
        // type, state and score are ignored.
        if (userId == null) {
            if (other.userId != null) {
                return false;
            }
        } else if (!userId.equals(other.userId)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Score and the profile fields are left out of this text.
        return new StringBuilder("NPTournamentPlayer [userId=").append(userId).append(", name=").append(name).append(", type=").append(type)
                .append(", _state=").append(state).append("]").toString();
    }

}
