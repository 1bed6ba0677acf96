package com.pelverix.android.tournament;

/**
 * The values of this enum describe the type of a team member.
 *
 */
public enum PlayerType {
    /**
     * The member is a human player.
     */
    Human(0),
    /**
     * The member is a bot (AI).
     */
    Bot(1),
    /**
     * The member is a ghost.
     */
    Ghost(2),
    /**
     * The member is a match stub.
     */
    MatchStub(3);

    /**
     * Wire code from the server's player data. fromValue returns null for unknown codes, and isAi
     * treats a null type as not human.
     */
    private final int _value;

    PlayerType(final int value) {
        _value = value;
    }

    /**
     * Returns the {@link PlayerType} object matching the provided int.
     *
     * @param i
     * @return The {@link PlayerType} that matches the int value or null
     *         if it does not match any of the enum values
     */
    public static PlayerType fromValue(final int i) {
        for (final PlayerType s : PlayerType.values()) {
            if (s._value == i) {
                return s;
            }
        }
        return null;
    }
}
