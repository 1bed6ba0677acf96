package com.pelverix.android.tournament.tabler;

/**
 * Only GAME_OVER is known. Every other server code maps to null, and the controller treats that as
 * a real error.
 */
public enum ErrorCode {
    /**
     * The game is over; this code is not reported as an error.
     */
    GAME_OVER(200);

    private final int _code;

    /**
     * 200 is matched against the errorCode field of Error messages.
     */
    private ErrorCode(final int code) {
        _code = code;
    }

    /**
     * Returns the {@link ErrorCode} object matching the provided int.
     *
     * @param i
     * @return The {@link ErrorCode} that matches the int value or null if it does not match any
     *         of the enum values
     */
    public static ErrorCode fromCode(final int i) {
        for (final ErrorCode s : ErrorCode.values()) {
            if (s._code == i) {
                return s;
            }
        }
        return null;
    }
}
