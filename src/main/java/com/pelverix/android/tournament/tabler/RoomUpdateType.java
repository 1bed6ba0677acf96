package com.pelverix.android.tournament.tabler;

/**
 * The updateType wire values of a RoomUpdate message.
 */
public enum RoomUpdateType {
    Joined(0), Left(1), PlayerUpdated(2);

    private final int _value;

    RoomUpdateType(final int value) {
        _value = value;
    }

    /**
     * @return The type with the given value, or null if none has it.
     */
    public static RoomUpdateType fromValue(final int value) {
        for (final RoomUpdateType type : RoomUpdateType.values()) {
            if (type._value == value) {
                return type;
            }
        }
        return null;
    }
}
