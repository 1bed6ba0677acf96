package com.pelverix.android.callbacks;

import com.pelverix.android.tournament.SyncEventReason;
import com.pelverix.android.tournament.TournamentPlayer;

import java.util.List;

/**
 *  This is an abstract class for receiving messesges in the context of a tournament room.
 *  If you want to receive players' state changes in the room you can override these methods.
 *  
 *  <br/>
 *  See TournamentPlayer for further information.
 *
 */
public abstract class RoomListener {
	
	/**
	 * Called when a web-service error occurred.
	 */
	public void onEncounterWebServicesError(Throwable exception) {}
	
	/**
	 * Called when a tabler error occurred.
	 */
	public void onEncounterTablerError() {}

	/**
	 * Called when entering the tournament room.
	 * 
	 * @param session The session.
	 * @param players A list of the tournament players.
	 */
	public void onEnterRoom(String session, List<TournamentPlayer> players) {}

	/**
	 * Called when a player enters the tournament room.
	 * 
	 * @param player The player that entered the room.
	 */
	public void onReceivePlayerEnteredRoom(TournamentPlayer player) {}

	/**
	 * Called when a player left the room.
	 * 
	 * @param player The player that left the room.
	 */
	public void onReceivePlayerLeftRoom(TournamentPlayer player) {}

	/**
	 * Called when a player advances to another state.
	 * 
	 * @param oldPlayer The previous player state before the changes.
	 * @param newPlayer The player state now.
	 */
	public void onReceivePlayerTypeUpdate(TournamentPlayer oldPlayer, TournamentPlayer newPlayer) {}

	/**
	 * Called when the tournament room going to get locked.
	 * 
	 * @param timeMs The time value sent with the lock.
	 */
	public void onReceiveRoomLocked(int timeMs) {}

	/**
	 * Called when the room is no longer locked.
	 */
	public void onReceiveRoomLockCanceled() {}
	
	/**
	 * Called when the room sends a random seed.
	 * 
	 * @param seed The random seed.
	 */
	public void onReceiveRandomSeed(int seed) {}

	/**
	 * Called when the tournament starts.
	 * 
	 * @param timeStampMilli The time stamp.
	 */
	public void onTournamentStart(int timeStampMilli) {}

	/**
	 * Called when the room sends a tournament pulse.
	 */
	public void onReceiveTournamentPulse() {}

	/**
	 * Called when the room sends an fire sync event custom message.
	 * 
	 * @param customData The custom data of the event.
	 * 
	 * @param reason Reason for triggering the event.
	 */
	public void onFireSyncEvent(String customData, SyncEventReason reason) {}

	/**
	 * Called when the room sends a reliable custom message.
	 * 
	 * @param customData The data that was sent by the game client.
	 * 
	 * @param sender The player that sent this custom data.
	 */
	public void onReceiveReliableCustomMessage(byte[] customData, TournamentPlayer sender) {}

	/**
	 * Called when the room sends an unreliable custom message.
	 * 
	 * @param customData The data that was sent by the game client.
	 * 
	 * @param sender The player that sent this custom data.
	 */
	public void onReceiveUnreliableCustomMessage(byte[] customData, TournamentPlayer sender) {}
	
	/**
	 * Called when the current player finished, wait for event of {@link #onTounamentEnd()} when the tournament ended.
	 */
	public void onCurrentPlayerFinished() {}
	
	/**
	 * Occurs when the tournament ends.
	 */
	public void onTounamentEnd() {}
}
