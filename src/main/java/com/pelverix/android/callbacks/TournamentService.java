package com.pelverix.android.callbacks;

import android.os.Handler;
import android.os.Looper;

import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.ListenerList;
import com.pelverix.android.common.text.MapNumbers;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.CancellableRequest;
import com.pelverix.android.session.Session;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.tournament.HandlerTournamentListener;
import com.pelverix.android.tournament.PlayerState;
import com.pelverix.android.tournament.PlayerType;
import com.pelverix.android.tournament.SyncEventReason;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentPlayer;
import com.pelverix.android.tournament.TournamentPlayerUpdate;
import com.pelverix.android.tournament.tabler.TablerConfig;
import com.pelverix.android.tournament.tabler.TablerController;
import com.pelverix.android.tournament.tabler.RecordingAction;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Tournament service, connects the player to a tournament room
 */
public final class TournamentService {

	// Singleton
	private static TournamentService instance = null;

	/**
	 * Initialize instance
	 */
	public static void initialize() {
		// Calling this again keeps the existing instance.
		if (instance != null) {
			return;
		}
		instance = new TournamentService();
	}
        
	/**
	 * @return A singleton instance of TournamentService
	 */
	public static TournamentService getInstance() {
		// Before initialize() this logs an error and returns null.
		if (instance == null) {
			// Initialize has not been called
			NPLog.sendErrorToConsoleInAnyCase("Tried to access " + TournamentService.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	// Methods lock
	private final Object lock = new Object();

	// A flag indicating the connection state of the current user
	private volatile ConnectionState state = ConnectionState.Disconnected;

	// Contains information about the current players in the room
	private final ArrayList<TournamentPlayer> players = new ArrayList<TournamentPlayer>();

	// Handles the multi caster propagation of events
	private volatile ListenerList<RoomListener> listeners = new ListenerList<RoomListener>();

	// Handles recording control
	private final Hashtable<String, RecordingState> recordingStates = new Hashtable<String, RecordingState>();

	/**
	 * @param listener The listener to add
	 */
	public void addListener(final RoomListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener The listener to remove
	 */
	public void removeListener(final RoomListener listener) {
		listeners.remove(listener);
	}

	// Contains information about the current tournament
	private ChallengeInfo tournamentInfo;
 	// Set when connecting to a specific match
	private Integer matchId;

	public final ChallengeInfo getTournamentInfo() {
		return tournamentInfo;
	}
        
        // The request used for the current connection
        private JoinRequest joinRequest;
        
        public final JoinRequest getJoinRequest(){
            return joinRequest;
        }
        
	private Integer randomSeed;
    private TablerController tablerController;
    private CancellableRequest connection;

    /**
     * Names registered through registerSyncEvent() whose event has not fired yet.
     */
    private final Set<String> pendingSyncEvents = new HashSet<String>();
	
	// Web service callback
	private final WebServiceCallback connectCallback = new WebServiceCallback() {

		@Override
		public void onSuccess(WebResponse response) {
			// The request has completed, so there is nothing left for disconnect() to cancel.
			connection = null;

			// Parse data required to connect to the tabler server
			try {
				final Map<String, Object> tablerServerMap = response.getMap("tablerServer");
				final String host = (String)tablerServerMap.get("host");
				final Integer port = MapNumbers.getInteger(tablerServerMap, "port");

				if (host == null || port == null) {
					// Invalid response
					NPLog.e("Could not connect to tournament as connect response miss socket values");
					// Missing socket values take the failure path. That resets the state to
					// Disconnected and reports a web-services error to the listeners.
					this.onFailure(new Throwable("Could not connect to tournament as connect response miss socket values"), null, null);
					return;
				}

				synchronized (lock) {
					// A response that arrives after disconnect() has moved the state away from
					// Connecting is dropped. No tabler controller is created for it.
					if (state != ConnectionState.Connecting) {
						// State changed
						return;
					}

					connection = null;

					// Create tabler controller
					final DeviceInfo deviceInfo = DeviceInfo.getInstance();
					final String sdkVersion = deviceInfo.getSdkVersion();
					final String deviceId = Backend.getInstance().getFacade().getDeviceId();
					NPAssert.isStringNotEmpty(deviceId, "can't play a tournament without device id");
					final Session session = Backend.getInstance().getFacade().getSession();
					NPAssert.isNotNull(session, "can't play a tabler game without session data");
					final String sessionToken = session.getSessionToken();
					final String userId = session.getUserId();
					final String gameId = UserManager.getInstance().getSettings().gameDetails.gameId;
					final Integer buildNumber = deviceInfo.getBuildNumber();
					// Settings are given in seconds (float) and the config takes milliseconds as int. A
					// tcpConnectionTimeout of 30 becomes 30000, and 0.5 becomes 500.
					final TablerConfig config =
							new TablerConfig(
									(int)(UserManager.getInstance().getSettings().tabler.tcpConnectionTimeout * 1000),
									(int)(UserManager.getInstance().getSettings().tabler.tcpReadTimeout * 1000),
									(int)(UserManager.getInstance().getSettings().tabler.tcpHeartbeatInterval * 1000));

					try {
						// gameId must be a decimal integer string. A NumberFormatException from
						// Integer.valueOf is not caught by either handler here and leaves
						// onSuccess.
						tablerController = new TablerController(sdkVersion,
								Integer.valueOf(gameId),
								userId,
								sessionToken,
								deviceId,
								buildNumber,
								config,
								tablerListener);
						// Connect to server
						tablerController.connect(host, port);
					} catch (InterruptedException e) {
						// Creation failure goes through the tabler listener, the same path a
						// tabler error takes. The game then receives onEncounterTablerError and
						// the state is cleared.
						NPLog.e("Failed to create tabler controller due to " + e);
						// Notify error and abort
						tablerListener.onError();
						tablerListener.onSessionClosed();
					}
				}
				
			} catch (ResponseParseException e) {
				this.onFailure(e, null, null);
			}
		}

		@Override
		public void onFailure(Throwable e, String response, Integer httpStatusCode) {
			connection = null;

			NPLog.e("Could not connect to tournament with error: " + e);

			synchronized (lock) {
				if (state != ConnectionState.Connecting) {
					// State changed
					return;
				}

				// Failed to enter the room
				// Set all properties in the default state
				state = ConnectionState.Disconnected;
				connection = null;
				matchId = null;
				tournamentInfo = null;

				// Notify listeners disconnected from server
				for (int i = listeners.size(); i > 0 ;) {
					// Listeners are walked from last to first. A listener that removes itself
					// during its callback does not shift the indexes still to be visited.
					listeners.get(--i).onEncounterWebServicesError(e);
				}
			}
		}

	};

	// Tabler listener
	private final TournamentListener tablerListener = new HandlerTournamentListener(new TournamentListener() {
            
		@Override
		public void onConnected() {
			// Connecting moves to WaitingForRoom here. A match id chosen in connect() joins that
			// match; without one, the tournament's room is joined.
			synchronized (lock) {
				// Validate that this is a valid call
				if (state != ConnectionState.Connecting) {
					// Received an out of order onConnectedToServer signal
					NPLog.e("NPTournamentService: received out of order onConnectedToServer, state is " + state);
					// This runs while lock is held. disconnect() takes the same monitor again,
					// which Java allows because monitors are re-entrant. The same holds for every
					// onError() call made inside a synchronized block below.
					this.onError();
					return;
				}
				state = ConnectionState.WaitingForRoom;

				// Enter the tabler room
				if(matchId != null){
					tablerController.joinMatch(tournamentInfo.getInternalId(), matchId);
				} else {
					tablerController.joinTournament(tournamentInfo.getInternalId());
				}

			}
		}

		@Override
		public void onSessionClosed() {

		}

		@Override
		public void onError() {
			// This check is done without the lock. disconnect() sets Disconnected before anything
			// else, so a second error arriving later returns here and the game hears of the
			// failure only once.
			if (state == ConnectionState.Disconnected) {
				// The disconnect already took place
				return;
			}

			NPLog.e("Tabler encountered an error and about to disconnect");

			// An error occurred, notify the user and close the server connection
			disconnect();

			// Notify the game about this error
			for (int i = listeners.size() ; i > 0 ;) {
				// By the time listeners are told, state is already Disconnected and players is
				// empty.
				listeners.get(--i).onEncounterTablerError();
			}
		}

		@Override
		public void onRoomDetails(String id, List<TournamentPlayer> otherPlayers) {
			NPLog.d("NPTournamentService: onReceiveEnterRoom(), players - " + Arrays.deepToString(otherPlayers.toArray()));

			// Store the players
			synchronized (lock) {
				// Validate that this is a valid call
				if (state != ConnectionState.WaitingForRoom) {
					// Received an out of order onReceiveEnterRoom signal
					NPLog.e("NPTournamentService: received out of order onReceiveEnterRoom, state is " +state);
					this.onError();
					return;
				}
				// The room sequence is WaitingForRoom, then EnteredRoom, then RoomLocked (and back
				// to EnteredRoom on cancel), then StartedTournament, then FinishedTournament. A
				// signal out of this order disconnects.
				state = ConnectionState.EnteredRoom;

				// Get current user details
				final UserSettings.UserDetails game = UserManager.getInstance().getSettings().userDetails;
				// The image URL is only used for a logged-in user.
				final String imgUrl = Backend.getInstance().getFacade().isSessionValid() ? game.imageUrl : null;
				// Create a player object for this user
				final TournamentPlayer currentUserDetails = new TournamentPlayer(game.userId, PlayerType.Human, game.name,
						imgUrl, game.countryCode, game.gameExperience, game.level);

				// After this, the local user is always at index 0, followed by the players the
				// server reported.
				players.clear();
				players.add(currentUserDetails);
				if (otherPlayers != null && otherPlayers.size() > 0) {
					players.addAll(otherPlayers);
				}
			}

			// The copy is taken after the lock is released. Listeners receive a snapshot, not the
			// internal list.
			final List<TournamentPlayer> playersCopy = getPlayersCopy();

			// Notify the caller about the newly created room
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onEnterRoom(id, playersCopy);
			}
		}

		@Override
		public void onPlayerJoined(TournamentPlayer player) {
			NPLog.d("NPTournamentService: onReceivePlayerEnteredRoom(), player: " + player);
			synchronized (lock) {
				// Validate that this is a valid call
				if (!isInRoom()) {
					// Received an out of order onReceivePlayerEnteredRoom signal
					NPLog.e("NPTournamentService: received out of order onReceivePlayerEnteredRoom, state is " +state);
					this.onError();
					return;
				}

				// Store the player
				players.add(player);
			}

			// Notify the caller about the player that entered the room
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceivePlayerEnteredRoom(player);
			}
		}

		@Override
		public void onPlayerLeft(TournamentPlayer player) {
			synchronized (lock) {
				// Validate that this is a valid call
				if (!isInRoom()) {
					// Received an out of order onReceivePlayerLeftRoom signal
					NPLog.e("NPTournamentService: received out of order onReceivePlayerLeftRoom, state is " +state);
					this.onError();
					return;
				}

				players.remove(player);
			}

			// Notify the caller that a player left the room
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceivePlayerLeftRoom(player);
			}
		}

		@Override
		public void onPlayerUpdated(TournamentPlayer player) {
			TournamentPlayer oldPlayer;
			synchronized (lock) {
				// Validate that this is a valid call
				if (!isInRoom()) {
					// Received an out of order onReceivePlayerUpdate signal
					NPLog.e("NPTournamentService: received out of order onReceivePlayerUpdate, state is " +state);
					this.onError();
					return;
				}

				// Search the player in our local repository
				int idx = -1;
				for (int i = 0 ; i < players.size() ; i++) {
					// User ids are compared exactly, case included.
					if (players.get(i).userId.compareTo(player.userId) == 0) {
						idx = i;
						break;
					}
				}

				if (idx == -1) {
					// Received an update about an unknown player
					NPLog.e("NPTournamentService: received update player request for unknown player" + player);
					onError();
					return;
				}

				// Update out local record of the player
				oldPlayer = players.get(idx);
				NPLog.d("NPTournamentService: player update " + oldPlayer);

				// Only a change of PlayerType replaces the stored player and notifies the game.
				// Updates that keep the type are ignored.
				if (oldPlayer.getType() == player.getType()) {
					// Nothing to update
					return;
				}
				NPLog.d("NPTournamentService: Player type change to " + player.getType());
				players.set(idx, player);
			}

			// Notify the game
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceivePlayerTypeUpdate(oldPlayer, player);
			}
		}

		@Override
		public void onUdpBroadcast(byte[] data, String userId) {
			// Broadcasts received before the tournament starts are dropped without calling
			// onError(), unlike the out-of-order room signals.
			synchronized (lock) {
				// Validate that this is a valid call
				if (!isTournamentStarted()) {
					// Tournament was not yet started
					return;
				}
			}

			// Get the player that sent us this message
			final TournamentPlayer sender = getPlayer(userId);
			if (sender == null) {
				// Unknown user
				NPLog.e("NPTournamentService: received unreliable custom message from unknown player " + userId);
				return;
			}

			// Notify the caller about the new message
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceiveUnreliableCustomMessage(data, sender);
			}
		}

		@Override
		public void onTcpBroadcast(byte[] data, String userId) {
			synchronized (lock) {
				// Validate that this is a valid call
				if (!isTournamentStarted()) {
					// Tournament was not yet started
					return;
				}
			}

			// Get the player that sent us this message
			final TournamentPlayer sender = getPlayer(userId);
			if (sender == null) {
				// Unknown user
				NPLog.e("NPTournamentService: received reliable custom message from unknown player " + userId);
				return;
			}

			// Notify the caller about the new message
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceiveReliableCustomMessage(data, sender);
			}
		}

		@Override
		public void onRoomLocked(int countdownMs) {
			NPLog.d("NPTournamentService: onReceiveRoomLocked(), timeLeftMS - " + countdownMs);
			synchronized (lock) {
				// Validate that this is a valid call
				if (state != ConnectionState.EnteredRoom) {
					// Received an out of order onReceiveRoomLocked signal
					NPLog.e("NPTournamentService: received out of order onReceiveRoomLocked, state is " +state);
					this.onError();
					return;
				}
				state = ConnectionState.RoomLocked;
			}

			// Notify the caller about the room locking countdown
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceiveRoomLocked(countdownMs);
			}
		}

        @Override
        public void onRoomLockCanceled() {
            NPLog.d("NPTournamentService: onReceiveRoomLockCanceled()");
            synchronized (lock) {
                // Validate that this is a valid call
                if (state != ConnectionState.RoomLocked) {
                    // Received an out of order onReceiveRoomLockCanceled signal
                    NPLog.e("NPTournamentService: received out of order onReceiveRoomLockCanceled, state is " +state);
                    this.onError();
                    return;
                }
                state = ConnectionState.EnteredRoom;
            }

            // Notify the caller about the room lock cancellation
            for (int i = listeners.size() ; i > 0 ;) {
                listeners.get(--i).onReceiveRoomLockCanceled();
            }
        }
        
		@Override
		public void onRandomSeed(int randomSeed) {
			// The seed is accepted in EnteredRoom or RoomLocked and is kept until disconnect().
			// onGameStarted() refuses to start without it.
			synchronized (lock) {
				// Validate that this is a valid call
				if (!isInRoom()) {
					// Received an out of order onReceiveRandomSeed signal
					NPLog.e("NPTournamentService: received out of order onReceiveRandomSeed, state is " +state);
					this.onError();
					return;
				}
				// Store the random seed shared between all users
				TournamentService.this.randomSeed = randomSeed;
			}

			// Notify the caller about the random seed
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceiveRandomSeed(randomSeed);
			}
		}

		@Override
		public void onGameStarted() {
			NPLog.d("NPTournamentService: onReceiveTournamentStart()");
			// Start is only valid from RoomLocked, and only once onRandomSeed() has stored a seed.
			synchronized (lock) {
				// Validate that this is a valid call
				if (state != ConnectionState.RoomLocked) {
					// Received an out of order onReceiveTournamentStart signal
					NPLog.e("NPTournamentService: received out of order onReceiveTournamentStart, state is " + state);
					this.onError();
					return;
				}

				// Make sure that we have a seed indicating we are inside a started tournament
				if (randomSeed == null) {
					// Fail
					NPLog.e("NPTournamentService: received onReceiveTournamentStart before onReceiveRandomSeed, state is " + state);
					this.onError();
					return;
				}
				state = ConnectionState.StartedTournament;
			}

			// Notify the caller about the tournament start
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onTournamentStart(randomSeed);
			}
		}

		@Override
		public void onGameFinished(List<TournamentPlayer> players) {
			// Results are accepted while in the room, during play, or after finishing
			// (isTournamentActive()).
			NPLog.d("NPTournamentService: onReceiveTournamentEnd(), players - " + Arrays.deepToString(players.toArray()));
			// Store the players
			synchronized (lock) {
				// Validate that this is a valid call
				if (!isTournamentActive()) {
					// Received an out of order onReceiveTournamentEnd signal
					NPLog.e("NPTournamentService: received out of order onReceiveTournamentEnd, state is " + state);
					this.onError();
					return;
				}
				state = ConnectionState.FinishedTournament;

				// Index the current players by user id
				final Map<String, TournamentPlayer> localCopy = new Hashtable<String, TournamentPlayer>(TournamentService.this.players.size());
				for (TournamentPlayer player : TournamentService.this.players) {
					localCopy.put(player.userId, player);
				}

				// Replace the players local copy with the results data
				TournamentService.this.players.clear();
				TournamentService.this.players.addAll(players);

				// Update score
				for (TournamentPlayer player : TournamentService.this.players) {
					// Score and state come from the local record of the same user and overwrite
					// whatever the result entries carried. Every result must match a user already
					// in the room.
					final String userId = player.userId;
					final TournamentPlayer other = localCopy.get(userId);
					if (other == null) {
						// Could not find user
						NPLog.e("NPTournamentService: received result for unknown player " + userId);
						// onError() runs disconnect() synchronously, and that clears players. So a
						// list that was only partly replaced when an unknown user shows up is not
						// kept.
						this.onError();
						return;
					}
					// Update local information
					player.setScore(other.getScore());
					player.setState(other.getState());
				}
			}

			// Notify the game about the tournament finishing
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onTounamentEnd();
			}
		}

		@Override
		public void onPlayersUpdated(List<TournamentPlayerUpdate> newPlayers) {
			// Update all players new scores
			synchronized (lock) {
				// Validate that this is a valid call
				if (isInRoom() || state == ConnectionState.FinishedTournament) {
					// Received an out of order onReceiveRoomPulse signal
					NPLog.e("NPTournamentService: received out of order onReceiveRoomPulse, state is " +state);
					this.onError();
					return;
				}

				// Index the current players by user id
				final Map<String, TournamentPlayer> localCopy = new Hashtable<String, TournamentPlayer>(TournamentService.this.players.size());
				for (TournamentPlayer player : TournamentService.this.players) {
					localCopy.put(player.userId, player);
				}

				// The list is rebuilt in the order of the update, and any player the update does
				// not name is dropped. Three local players and an update naming two leave two
				// entries.
				TournamentService.this.players.clear();

				// Update new scores from the provided update
				for (TournamentPlayerUpdate newDetails : newPlayers) {
					final String userId = newDetails.getUserId();
					final TournamentPlayer oldPlayer = localCopy.get(userId);
					if (oldPlayer == null) {
						// Unknown player
						NPLog.e("NPTournamentService: received update for unknown player " + userId);
						this.onError();
						return;
					}

					// Update local information
					oldPlayer.setScore(newDetails.getScore());
					oldPlayer.setState(newDetails.getState());

					// Store updated player
					TournamentService.this.players.add(oldPlayer);
				}
			}

			// Notify the game about the room state
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onReceiveTournamentPulse();
			}
		}

		@Override
		public void onLocalFinished() {
			// Notify the game that the current player finished
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onCurrentPlayerFinished();
			}
		}

		@Override
		public void onSyncEvent(String key, SyncEventReason reason) {
			// Removing the key lets registerSyncEvent() accept the same name again. A sync event
			// outside a started tournament is only logged and does not disconnect.
			synchronized (lock) {
				if (!isTournamentStarted()) {
					NPLog.e("NPTournamentService: received out of order onFireSyncEvent, state is " + state);
					return;
				}

				// Remove from pending events
				pendingSyncEvents.remove(key);

				// Ack the tabler supervisor
				tablerController.ackSyncEvent(key);
			}

			// Notify the game
			for (int i = listeners.size() ; i > 0 ;) {
				listeners.get(--i).onFireSyncEvent(key, reason);
			}
		}
		
	}, new Handler(Looper.getMainLooper()));
	
	/**
	 * Create a new Nextpeer online tournament service
	 */
	private TournamentService() {
		super();
	}
	
	public final void connect(final JoinRequest joinRequest) {
		this.joinRequest = joinRequest;
		final ChallengeInfo tournamentInfo = this.joinRequest.challenge;
		final Integer matchId = this.joinRequest.matchId;
		
		// Must run before the fields below are assigned, because disconnect() sets tournamentInfo
		// and matchId to null. That is why both values are read from the request into locals
		// first.
		disconnect();
		
		synchronized (lock) {
			// Update the current state
			this.state = ConnectionState.Connecting;
			this.tournamentInfo = tournamentInfo;
			this.matchId = matchId;
			
			if(this.matchId != null){
				NPLog.v("Connecting to a match " + matchId);
				this.connection = WebServiceClient.getInstance().connectToMatch(this.tournamentInfo.getInternalId(), matchId, connectCallback);
			} else {
				NPLog.v("Connecting to a random tournament");
				this.connection = WebServiceClient.getInstance().connectToRoom(this.tournamentInfo.getInternalId(), connectCallback);	
			}
		}
	}
	
	/**
	 * Disconnect from the current tournament
	 */
	public final void disconnect() {
		// Fast path on the volatile state. The check is repeated under the lock because the state
		// may change between the two.
		if (state == ConnectionState.Disconnected) {
			// Already disconnected
			return;
		}

		synchronized (lock) {
			if (state == ConnectionState.Disconnected) {
				// Already disconnected
				return;
			}

			// Set state
			state = ConnectionState.Disconnected;

			NPLog.v("NPTournamentService: disconnecting");

			// Recording requests are forgotten on every disconnect, so each tournament starts with
			// all players at NotSet.
			recordingStates.clear();
			pendingSyncEvents.clear();

			
			// Close server connection
			if (connection != null) {
				connection.cancel();
				connection = null;
			}

			if (tablerController != null) {
				tablerController.disconnect();
			}


			// Set all properties in the default state
			matchId = null;
			tournamentInfo = null;
			randomSeed = null;
			players.clear();
			NPLog.i("NPTournamentService - disconnected from current room");
		}
	}

	/**
	 * @return True if the player is currently inside a room
	 */
	public final boolean isInRoom() {
		// RoomLocked still counts as being in the room, so joins, leaves and seeds are accepted
		// during the countdown.
		return state == ConnectionState.EnteredRoom || state == ConnectionState.RoomLocked;
	}

	/**
	 * @return True if the player started the tournament
	 */
	public final boolean isTournamentStarted() {
		return state == ConnectionState.StartedTournament;
	}

	/**
	 * @return True if the player finished playing
	 */
	public final boolean isTournamentFinished() {
		return state == ConnectionState.FinishedTournament || state == ConnectionState.ReportedFinish;
	}

	/**
	 * @return True if in room or playing a tournament
	 */
	public final boolean isTournamentActive() {
		// Finished and ReportedFinish count as active, so late results are still accepted after
		// the local player reports.
		return this.isInRoom() || this.isTournamentStarted() || this.isTournamentFinished();
	}

	/**
	 * @return The list of players participating in the current tournament
	 */
	public final List<TournamentPlayer> getPlayersCopy() {
		synchronized (lock) {
			// The copy is made under the lock, so callers never see a list that a tabler callback
			// is half way through changing.
			return new ArrayList<TournamentPlayer>(players);	
		}	
	}

	/**
	 * @param userId A string containing the id (guid) of the player to search
	 * @return A TournamentPlayer corresponding to 'userId' or null if not found
	 */
	public final TournamentPlayer getPlayer(String userId) {
		// Exact, case-sensitive match on the user id. Returns null when no player has it.
		synchronized (lock) {
			for (TournamentPlayer player : players) {
				if (player.userId.compareTo(userId) == 0) {
					// Found
					return player;
				}
			}
		}
		// Not found
		return null;
	}

	/**
	 * Report the score update to the server.
	 * 
	 * @param score	The current score during game play.
	 */
	public final void reportScore(float score) {
		// Scores are forwarded only in StartedTournament. Calls before the start or after
		// reportFinish() are logged and dropped.
		synchronized (lock) {
			// Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Score update outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			// Forward to the tabler service
			tablerController.sendScoreUpdate(score);
		}
	}
	
	/**
	 * Report the end of the current tournament to the server.
	 * 
	 * @param playerState The state of the player to be report
	 */
	public final void reportFinish(PlayerState playerState) {
		synchronized (lock) {
			// After this call the state is no longer StartedTournament. Scores, data, sync events
			// and recording controls are all ignored from then on.
			if (state == ConnectionState.ReportedFinish) {
				// Already reported
				NPLog.e("The game already reported game over. This call will be ignored");
				return;
			}

			// Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Finished playing report outside of an active tournament, call will be ignored, state is " + state);
				return;
			}
			state = ConnectionState.ReportedFinish;

			// Forward to the tabler service
			tablerController.reportFinished(playerState);
		}
	}
        
	/**
	 * Send data reliably to all players participating in this tournament.
	 * 
	 * @param data The data to send to the other players
	 */
	public final void sendReliableData(byte [] data) {
		synchronized (lock) {
			// Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Send data called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			// Forward data to supervisor
			tablerController.sendTcpBroadcast(data);
		}
	}
        
        /**
	 * Send data to all players participating in this tournament.
	 * The exact moment of triggering is unknown.
	 * 
	 * @param data The data to send to the other players
	 */
	public final void sendUnreliableData(byte [] data) {
		synchronized (lock) {
			// Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Unreliable send data called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			// Forward data to supervisor
			tablerController.sendUdpBroadcast(data);
		}
	}

	/**
	 * Register to a synced event.
	 * 
	 * @param eventName The name of the event
	 * @param eventType Any user value
	 */
	public final void registerSyncEvent(String eventName, int eventType) {
		// A name stays pending until its sync event fires. Registering the same name again before
		// then is ignored.
		synchronized (lock) {
			// Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Register to sync event called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			// Can't register twice to the same event
			if (pendingSyncEvents.contains(eventName)) {
				NPLog.e("There is already an untriggered event with the name {" + eventName + "}. Avoid double registration");
				return;
			}

			// Store as pending
			pendingSyncEvents.add(eventName);

			// Register to tabler event
			tablerController.registerSyncEvent(eventName, eventType);
		}
	}

	// Recording states
	private RecordingState getRecordingState(String userUUID) {
		// A player with no recorded request reads as NotSet.
		if (!recordingStates.containsKey(userUUID)) {
			return RecordingState.NotSet;
		}
		return recordingStates.get(userUUID);
	}
	private void setRecordingState(String userUUID, RecordingState newState) {
		recordingStates.put(userUUID, newState);
	}
	private boolean isGhostPlayer(String userId) {
		if (userId == null) {
			return false;
		}

	    // Search among all players
	    final List<TournamentPlayer> players = getPlayersCopy();
		for (TournamentPlayer player : players) {
			// Matching here ignores case, unlike getPlayer() and onPlayerUpdated(). An unknown
			// user and a non-ghost player both return false.
			if (player.userId.equalsIgnoreCase(userId)) {
				// Validate the type
				if (player.getType() == PlayerType.Ghost) {
					// Allow control
					return true;
				}
				// Deny
				return false;
			}
		}

		// Could not find the player
		return false;
	}

	/**
	 * Set the gain used for a recording stream of a ghost player
	 * 
	 * @param gain Gain to set on the recording
	 * @param userUUID The player to control its recording
	 */
	public final void setRecordingGain(final float gain, final String userUUID) {
		// Get the player by the UUID
		// Make sure this is a ghost player
		if (!isGhostPlayer(userUUID)) {
			// Invalid. User not found or not a ghost
			return;
		}

		synchronized (lock) {
			// Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

		    // Ask the tabler server to set gain
			tablerController.modifyScore(gain, userUUID);
		}
	}

	/**
	 * Pause a player's recording
	 * 
	 * @param userUUID The player to control its recording
	 */
	public final void pauseRecording(final String userUUID) {
		// Get the player by the UUID
		// Make sure this is a ghost player
		if (!isGhostPlayer(userUUID)) {
			// Invalid. User not found or not a ghost
			return;
		}

		// Can't pause a recording that was asked to stop
		RecordingState recordingState = getRecordingState(userUUID);
		// Stop is final for pausing. Once stop was asked, pause is refused until disconnect()
		// clears the states.
		if (recordingState == RecordingState.Stop) {
			NPLog.d("Deny Request Recording Control - Already asked to stop the recording, can't pause");
			return;
		}

		if (recordingState == RecordingState.Pause) {
			NPLog.d("Deny Request Recording Control - Already asked to pause the recording");
			return;
		}

		// The checks above ran without the lock, so the state is read again before it is changed.
		synchronized (lock) {
			// Allow only a single pause instruction
			recordingState = getRecordingState(userUUID);
			if (recordingState == RecordingState.Pause) {
				NPLog.d("Deny Request Recording Control - Already asked to pause the recording");
				return;
			}

			// Remember what was asked
			setRecordingState(userUUID, RecordingState.Pause);

		    // Validate game state
			if (!isTournamentStarted()) {
				// The requested state is stored before this check. A request refused here for
				// being outside a tournament still blocks a repeat of the same request until
				// disconnect().
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

		    // Ask the tabler server to pause
			tablerController.controlRecording(RecordingAction.Pause, userUUID);
		}
	}

	/**
	 * Resume a player's recording
	 * 
	 * @param userUUID The player to control its recording
	 */
	public final void resumeRecording(final String userUUID) {
		// Get the player by the UUID
		// Make sure this is a ghost player
		if (!isGhostPlayer(userUUID)) {
			// Invalid. User not found or not a ghost
			return;
		}
	    
		// Can't resume a recording not paused
		if (getRecordingState(userUUID) != RecordingState.Pause) {
			NPLog.d("Deny Request Recording Control - Cannot resume recording that was not paused");
			return;
		}


		// Allow only a single resume instruction
		if (getRecordingState(userUUID) == RecordingState.Resume) {
			NPLog.d("Deny Request Recording Control - Already asked to resume the recording");
			return;
		}

		// Resume is only reached from Pause, since the check above returns for any other state.
		// After Stop, resuming is always refused.
		synchronized (lock) {
			// Allow only a single resume instruction
			if (getRecordingState(userUUID) == RecordingState.Resume) {
				NPLog.d("Deny Request Recording Control - Already asked to resume the recording");
				return;
			}

			// Remember what was asked
			setRecordingState(userUUID, RecordingState.Resume);

		    // Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

		    // Ask the tabler server to resume
			tablerController.controlRecording(RecordingAction.Resume, userUUID);
		}
	}

	/**
	 * Stop a player's recording
	 * 
	 * @param userUUID The player to control its recording
	 */
	public final void stopRecording(final String userUUID) {
		// Get the player by the UUID
		// Make sure this is a ghost player
		if (!isGhostPlayer(userUUID)) {
			// Invalid. User not found or not a ghost
			return;
		}

		// Allow only a single stop instruction
		if (getRecordingState(userUUID) == RecordingState.Stop) {
			NPLog.d("Deny Request Recording Control - Already asked to stop the recording");
			return;
		}

		// Stop is accepted from any earlier state, but only once per player.
		synchronized (lock) {
			if (getRecordingState(userUUID) == RecordingState.Stop) {
				NPLog.d("Deny Request Recording Control - Already asked to stop the recording");
				return;
			}

			// Remember what was asked
			setRecordingState(userUUID, RecordingState.Stop);

		    // Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

		    // Ask the tabler server to stop
			tablerController.controlRecording(RecordingAction.Stop, userUUID);
		}
	}

	/**
	 * Set current playing level for a specific ghost player
	 * 
	 * @param level Level to set
	 * @param userUUID The ghost player to control
	 */
	public final void setRecordingLevel(final int level, final String userUUID) {
		// Get the player by the UUID
		// Make sure this is a ghost player
		if (!isGhostPlayer(userUUID)) {
			// Invalid. User not found or not a ghost
			return;
		}

		synchronized (lock) {
		    // Validate game state
			if (!isTournamentStarted()) {
				NPLog.e(", state is " + state);
				return;
			}

		    // Ask the tabler server to modify the level
			tablerController.rewind(level, userUUID);
		}
	}
        
	/**
	 * Seek +/- offset from current level of a specific ghost player
	 * 
	 * @param offset Amount to seek from the current tournament level
	 * @param userUUID The ghost player to control
	 */
	public final void setRecordingOffset(final int offset, final String userUUID) {
		// Get the player by the UUID
		// Make sure this is a ghost player
		if (!isGhostPlayer(userUUID)) {
			// Invalid. User not found or not a ghost
			return;
		}

		synchronized (lock) {
		    // Validate game state
			if (!isTournamentStarted()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

		    // Ask the tabler server to modify the offset
			tablerController.rewindBy(offset, userUUID);
		}
	}
}
