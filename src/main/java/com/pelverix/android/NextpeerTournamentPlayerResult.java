package com.pelverix.android;

/**
 * Player result
 *
 */
public final class NextpeerTournamentPlayerResult {

    /** Player. */
    public final NextpeerTournamentPlayer player;

    /** Player is still playing */
    public final boolean isStillPlaying;

    /** Player didn't complete the challenge/tournament */
    public final boolean didForfeit;

    /**
     * CTOR.
     */
    public NextpeerTournamentPlayerResult(NextpeerTournamentPlayer player, boolean isStillPlaying, boolean didForfeit, int score) {
        // isStillPlaying and didForfeit are stored independently, with no check that they agree.
        // The score is stored as given.
        this.player = player;
        this.isStillPlaying = isStillPlaying;
        this.didForfeit = didForfeit;
        this.score = score;
    }

    /** The player's score */
    public final int score;

}
