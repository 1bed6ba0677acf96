/*
 * Maps each platform to the integer sent in the Connect payload. getValue goes one way and
 * fromValue the other, and fromValue returns null for an unknown number such as 5.
 */
package com.pelverix.android.tournament.tabler;

enum Platform {
    iOS(0), Android(1);

    private final int _value;

    Platform(final int value) {
        _value = value;
    }

    public int getValue() {
        return _value;

    }

    public static Platform fromValue(final int value) {
        for (final Platform platform : Platform.values()) {
            if (platform._value == value) {
                return platform;
            }
        }
        return null;
    }
}
