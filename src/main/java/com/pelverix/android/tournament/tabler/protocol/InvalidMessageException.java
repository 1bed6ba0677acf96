package com.pelverix.android.tournament.tabler.protocol;

/**
 * A received tabler message lacks a field its type needs, or has one of the wrong kind.
 */
public final class InvalidMessageException extends Exception {

    public InvalidMessageException(final String message) {
        super(message);
    }
}
