package com.pelverix.android.tournament.tabler.udp;

/**
 * A broadcast could not be put in a datagram.
 */
public final class EncodeException extends Exception {

    public EncodeException(final String message) {
        super(message);
    }
}
