package com.pelverix.android.tournament.tabler;

/**
 * Receives the UDP broadcasts of the other players, on the {@link TablerMessageSender}'s handler
 * thread.
 */
interface BroadcastCallback {

    void onBroadcast(byte[] bytes, String userId);
}
