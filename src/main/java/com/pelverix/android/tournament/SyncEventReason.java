package com.pelverix.android.tournament;

/**
 * Describe the resason for sync event firing.
 *
 */
public enum SyncEventReason {
    /**
     * The synchronized event has fired because all players reached it.
     */
    ALL_REACHED(0),
    /**
     * The synchronized event has fired because of tiemout.
     */
    TIMEOUT(1),
    /**
     * The synchronized event had already fired before.
     */
    ALREADY_FIRED(2);

    /**
     * Wire code sent by the server. fromCode matches on this value, not on the declaration order.
     */
    private final int _code;

    private SyncEventReason(final int code) {
        _code = code;
    }

    /**
     * Returns the {@link SyncEventReason} object matching the provided int.
     *
     * @param i
     * @return The {@link SyncEventReason} that matches the int value or null
     *         if it does not match any of the enum values
     */
    public static SyncEventReason fromCode(final int i) {
        // A code that matches no constant gives null, so onSyncEvent can receive a null reason.
        for (final SyncEventReason s : SyncEventReason.values()) {
            if (s._code == i) {
                return s;
            }
        }
        return null;
    }
}
