/*
 * Data for a tournament at its start: id, name, random seed, player count, current player and
 * opponents, set once in the constructor. As with the end data, equals and hashCode compare only
 * tournamentUuid, so two start records for the same tournament are equal even if other fields
 * differ.
 */
package com.pelverix.android;

import java.util.List;

/**
 * Data regarding the start of a tournament.
 */
public final class NextpeerTournamentStartData {

    /** Tournament Unique id. */
    public final String tournamentUuid;

    /** Tournament Name. */
    public final String tournamentName;

    /** Tournament Random Seed */
    public final int tournamentRandomSeed;

    /** Number Of Players */
    public final int numberOfPlayers;

    /** Current player. */
    public final NextpeerTournamentPlayer currentPlayer;

    /** List of opponents. */
    public final List<NextpeerTournamentPlayer> opponents;

    /**
     * CTOR
     *
     */
    public NextpeerTournamentStartData(String tournamentUuid, String tournamentName, int tournamentRandomSeed, NextpeerTournamentPlayer currentPlayer,
            List<NextpeerTournamentPlayer> opponents, int numberOfPlayers) {
        // The constructor takes numberOfPlayers last, after opponents, although the field is
        // declared before them; callers must pass arguments in the constructor's order.
        this.tournamentUuid = tournamentUuid;
        this.tournamentName = tournamentName;
        this.tournamentRandomSeed = tournamentRandomSeed;
        this.currentPlayer = currentPlayer;
        // Stored by reference, so changes to the caller's list show through this field.
        this.opponents = opponents;
        this.numberOfPlayers = numberOfPlayers;
    }
    

    @Override
    public int hashCode() {
        // Only the id contributes; a null id hashes to 31, matching the null handling in equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((tournamentUuid == null) ? 0 : tournamentUuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses an exact class check rather than instanceof, so an object of any other class is
        // never equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NextpeerTournamentStartData other = (NextpeerTournamentStartData) obj;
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
        // Includes the name alongside the id but leaves out seed and players.
        return "NextpeerTournamentStartData [tournamentUuid=" + tournamentUuid + ", tournamentName=" + tournamentName + "]";
    }
}
