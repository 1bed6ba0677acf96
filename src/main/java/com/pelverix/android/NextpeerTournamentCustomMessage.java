package com.pelverix.android;

/**
 * A custom message another player of the tournament sent, see
 * {@link NextpeerListener#onReceiveTournamentCustomMessage} and
 * {@link NextpeerListener#onReceiveUnreliableTournamentCustomMessage}.
 */
public final class NextpeerTournamentCustomMessage {

    /** Sender's Unique Id. */
    public final String playerId;

    /** Sender's Name. */
    public final String playerName;

    /** Sender's Image Url */
    public final String playerImageUrl;

    /** The data the sender pushed */
    public final byte[] customMessage;

    /** Boolean value if the sender is Bot */
    public final boolean playerIsBot;

    /**
     * CTOR.
     */
    public NextpeerTournamentCustomMessage(String playerId, String playerName, String playerImageUrl, byte[] customMessage, boolean playerIsBot) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.playerImageUrl = playerImageUrl;
        this.customMessage = customMessage;
        this.playerIsBot = playerIsBot;
    }

    @Override
    public String toString() {
        return "NextpeerTournamentCustomMessage [playerId=" + playerId + ", playerName=" + playerName + "]";
    }
}
