package com.pelverix.android;

import android.text.TextUtils;

import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;

import java.io.Serializable;

/**
 * Data regarding a player, used in {@link NextpeerTournamentStartData} {@link NextpeerTournamentPlayerResult} and {@link NextpeerTournamentEndData }
 */
public final class NextpeerTournamentPlayer implements Serializable {

    /** Player Unique Id. */
    public final String playerId;

    /** Player Name. */
    public final String playerName;

    /** Player Image Url */
    public final String playerImageUrl;

    /** Boolean value if the player is Bot */
    public final boolean playerIsBot;

    /**
     * This caches the result of isCurrentUser after the first lookup that reaches the user
     * settings.
     */
    private boolean currentUserChecked = false;

    private boolean currentUserResult = false;

    /**
     * CTOR.
     */
    public NextpeerTournamentPlayer(String playerId, String playerName, String playerImageUrl, boolean playerIsBot) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.playerImageUrl = playerImageUrl;
        this.playerIsBot = playerIsBot;
    }

    /**
     * Check if this player is the current user.
     *
     * @return true, if this player represents the current user. false, otherwise.
     */
    public boolean isCurrentUser() {
        // Once cached, the result stays fixed even if the current user later changes.
        if (currentUserChecked) {
            return currentUserResult;
        }

        // If we don't have user manager, there's nothing
        // we can do.
        UserManager userManager = UserManager.getInstance();
        // Returning false here does not cache anything, so a later call can retry once the user
        // manager exists.
        if (userManager == null) {
            return false;
        }

        // If we don't have user settings, there's nothing
        // we can do.
        UserSettings userSettings = userManager.getSettings();
        if (userSettings == null) {
            return false;
        }

        // TextUtils.equals treats two nulls as equal, so a null playerId matches a null user id.
        this.currentUserResult = TextUtils.equals(this.playerId, userSettings.userDetails.userId);
        this.currentUserChecked = true;
        return this.currentUserResult;
    }

    @Override
    public String toString() {
        return "NextpeerTournamentPlayer [playerId=" + playerId + ", playerName=" + playerName + "]";
    }

    /**
     * Equality and hash use playerId only. Name, image URL and bot flag are ignored, so the same
     * player with updated details compares equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((playerId == null) ? 0 : playerId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NextpeerTournamentPlayer other = (NextpeerTournamentPlayer) obj;
        if (playerId == null) {
            if (other.playerId != null) {
                return false;
            }
        }
        else if (!playerId.equals(other.playerId)) {
            return false;
        }
        return true;
    }

}
