package com.pelverix.android.tournament.tabler;

/**
 * Events of a {@link TablerConnection}, delivered on its handler's thread.
 */
interface MessageCallback {

    /**
     * A message arrived and its signature checked out.
     */
    void onMessage(TablerMessage message);

    /**
     * The session was ended.
     */
    void onSessionEnded();

    /**
     * The socket could not connect.
     */
    void onFailed();

    /**
     * The server closed the connection.
     */
    void onConnectionClosed();

    /**
     * Connecting, or waiting for data from the server, took too long.
     */
    void onTimeout();

    /**
     * A message arrived with a wrong signature.
     */
    void onAuthFailed();

    /**
     * A message could not be encoded, decoded or signed.
     */
    void onFatalError();

    /**
     * The socket connected.
     */
    void onConnected();

    /**
     * The connection broke while sending or receiving.
     */
    void onDisconnected();
}
