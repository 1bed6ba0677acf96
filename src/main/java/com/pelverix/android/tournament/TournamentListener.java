package com.pelverix.android.tournament;

import java.util.List;

/**
 * Receives the events of a tournament room.
 *
 */
public interface TournamentListener {

    /**
     * We have connected to the server.
     */
    public void onConnected();

    /**
     * An error has occurred.
     */
    public void onError();

    /**
     * The session has been closed by the server.
     */
    public void onSessionClosed();

    /**
     * We have received the match room details.
     *
     * @param roomId The unique identifier for the room.
     * @param playerDetails The players in the room.
     */
    public void onRoomDetails(String roomId, List<TournamentPlayer> playerDetails);

    /**
     * Invoked when we see a player join.
     */
    public void onPlayerJoined(TournamentPlayer player);

    /**
     * Invoked when a player has left.
     */
    public void onPlayerLeft(TournamentPlayer player);

    /**
     * Room has been locked.
     *
     * @param timeout The time left, in milliseconds.
     */
    public void onRoomLocked(int timeout);

    /**
     * The room lock has been cancelled.
     */
    public void onRoomLockCanceled();

    /**
     * The room's random seed has been set.
     *
     * @param seed The random seed.
     */
    public void onRandomSeed(int seed);

    /**
     * The game has started.
     */
    public void onGameStarted();

    /**
     * The local player has reported finishing. This callback is invoked locally, right after the
     * finish has been reported.
     */
    public void onLocalFinished();

    /**
     * The game has finished.
     *
     * @param finalResult The final results.
     */
    public void onGameFinished(List<TournamentPlayer> finalResult);

    /**
     * A TCP broadcast from another player in the room has arrived.
     *
     * @param buffer The broadcast message.
     * @param userId The user id of the player originating this broadcast.
     */
    public void onTcpBroadcast(byte[] buffer, String userId);

    /**
     * A UDP broadcast from another player in the room has arrived.
     *
     * @param buffer The broadcast message.
     * @param userId The user id of the player originating this broadcast.
     */
    public void onUdpBroadcast(byte[] buffer, String userId);

    /**
     * The current state or score of players in the game has been updated.
     *
     * @param playersUpdate The players object that holds the new state.
     */
    public void onPlayersUpdated(List<TournamentPlayerUpdate> playersUpdate);

    /**
     * A synchronized event has fired.
     *
     * @param syncEvent The event name.
     * @param reason    The reason for the event firing, see {@link SyncEventReason} for details.
     */
    public void onSyncEvent(String syncEvent, SyncEventReason reason);

    /**
     * A player's state has been updated. The playing person can be either you or another player. Use the object's
     * {@link TournamentPlayer#isLocalUser()} to determine if it is you or another player that should be updated.
     *
     * @param player The updated player information.
     */
    public void onPlayerUpdated(TournamentPlayer player);

}
