package com.pelverix.android.tournament.tabler;

/**
 * Timing of a {@link TablerConnection}, all in milliseconds.
 */
public final class TablerConfig {

    /**
     * Longest wait for the socket to connect.
     */
    final int connectTimeout;
    /**
     * Longest wait for any data from the server; 0 waits forever.
     */
    final int responseTimeout;
    /**
     * Interval of the heartbeats sent while nothing else is sent; 0 sends none.
     */
    final int pingInterval;

    public TablerConfig(final int connectTimeout, final int responseTimeout, final int pingInterval) {
        this.connectTimeout = connectTimeout;
        this.responseTimeout = responseTimeout;
        this.pingInterval = pingInterval;
    }
}
