package com.pelverix.android.tournament;

/**
 * This enum represents the state of a player within a tournament.
 * A player will default to {@link PlayerState#NotStarted}, which means
 * they have not started playing.
 *
 */
public enum PlayerState {
    /**
     * The player is currently playing the game.
     */
    InPlay(0),
    /**
     * The player has reached the end of the game.
     */
    Finished(1),
    /**
     * The player forfeited the game.
     */
    Forfeit(2),
    /**
     * The player quit the game.
     */
    Quit(3),
    /**
     * The player has not started playing.
     */
    NotStarted(4);

    /**
     * Wire value sent by reportFinished and read from RoomPulse. It does not follow declaration
     * order; NotStarted is 4 although it is the default state.
     */
    private int _state;

    PlayerState(final int state) {
        _state = state;
    }

    /**
     * @return The state integer value.
     */
    public int getValue() {
        return _state;
    }

    /**
     * Returns the {@link PlayerState} object matching the provided int.
     *
     * @param i
     * @return The {@link PlayerState} that matches the int value or null
     *         if it does not match any of the enum values
     */
    public static PlayerState fromValue(final int i) {
        // A value that matches no constant gives null, so a pulse can carry a null state.
        for (final PlayerState s : PlayerState.values()) {
            if (s._state == i) {
                return s;
            }
        }
        return null;
    }

}
