/*
 * Serializable record of a finished tournament: its id, the current player, the opponents and the
 * total player count, all set once in the constructor. Equality and hashing use tournamentUuid
 * alone, so two records with the same id count as equal even if their player data differs.
 */
package com.pelverix.android;

import java.io.Serializable;
import java.util.List;

/**
 * Data regarding the end of a tournament.
 */
public final class NextpeerTournamentEndData implements Serializable {

    /** Tournament Unique id. */
    public final String tournamentUuid;
    /** Tournament Current Player. */
    public final NextpeerTournamentPlayer currentPlayer;
    /** Tournament Opponents. */
    public final List<NextpeerTournamentPlayer> opponents;

    /** Tournament Number Of Players */
    public final int tournamentTotalPlayers;

    /**
     * CTOR.
     */
    public NextpeerTournamentEndData(String tournamentUuid, NextpeerTournamentPlayer currentPlayer, List<NextpeerTournamentPlayer> opponents,
            int tournamentTotalPlayers) {
        this.tournamentUuid = tournamentUuid;
        this.currentPlayer = currentPlayer;
        // The list reference is stored as given, so later changes to the caller's list show
        // through this field.
        this.opponents = opponents;
        this.tournamentTotalPlayers = tournamentTotalPlayers;
    }
    

    @Override
    public int hashCode() {
        // Hashes only tournamentUuid, which keeps it consistent with equals; a null id gives 31 *
        // 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result =
                prime * result + ((tournamentUuid == null) ? 0 : tournamentUuid.hashCode());
        return result;
    }
    

    @Override
    public boolean equals(Object obj) {
        // Two nulls compare equal, and a null id never equals a non-null one.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NextpeerTournamentEndData other = (NextpeerTournamentEndData) obj;
        if (tournamentUuid == null) {
            if (other.tournamentUuid != null) {
                return false;
            }
        }
        else if (!tournamentUuid.equals(other.tournamentUuid)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, not the player data.
        return "NextpeerTournamentEndData [tournamentUuid=" + tournamentUuid + "]";
    }
}
