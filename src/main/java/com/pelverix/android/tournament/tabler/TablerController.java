/*
 * Runs one client session with a tournament room server. Calls such as joinTournament,
 * sendScoreUpdate or registerSyncEvent become TablerMessage payloads sent over a TablerConnection,
 * and incoming messages and connection events become TournamentListener callbacks. One Handler,
 * created in the constructor, is shared by the connection and by the TablerMessageSender, which
 * carries UDP broadcasts between players. A RoomDetails message stores the room's magic on the
 * connection and gives the sender the room and its player endpoints; later RoomUpdate messages
 * add, replace or remove players. The expected order is construct, connect, then joinTournament or
 * joinMatch: anything sent while not connected is logged and dropped. disconnect closes both parts
 * and then quits the handler's looper once the work already queued has run.
 */
package com.pelverix.android.tournament.tabler;

import android.os.Handler;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.PlayerState;
import com.pelverix.android.tournament.PlayerType;
import com.pelverix.android.tournament.SyncEventReason;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentPlayer;
import com.pelverix.android.tournament.TournamentPlayerUpdate;
import com.pelverix.android.tournament.tabler.protocol.InvalidMessageException;
import com.pelverix.android.tournament.tabler.udp.EncodeException;
import com.pelverix.android.tournament.tabler.udp.EndpointPair;
import com.pelverix.android.tournament.tabler.udp.PlayerEndpoint;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TablerController {

    /**
     * Made per instance and handed to both the connection and the sender. disconnect quits its
     * looper.
     */
    private final Handler handler;

    /**
     * Not null, because the constructor throws otherwise. Most callbacks below check isConnected
     * first, so events that arrive after disconnect are not reported.
     */
    private final TournamentListener listener;

    /**
     * gameId, userId, deviceId and buildNumber are copied into every Connect payload by
     * sendConnect.
     */
    private final int gameId;
    private final String userId;
    private final String deviceId;
    private final int buildNumber;

    /**
     * Carries the TCP message stream together with the signer built from userId, sessionToken and
     * productKey. Every sendMessage and every isConnected call goes through it.
     */
    private final TablerConnection connection;
    /**
     * Carries UDP broadcasts. It learns the room and its players only from RoomDetails and
     * RoomUpdate messages.
     */
    private final TablerMessageSender messageSender;

    /**
     * No network work happens here. connect must be called before any join or send, because
     * sendMessage drops messages while not connected.
     */
    public TablerController(final String productKey, final int gameId, final String userId, final String sessionToken, final String deviceId,
            final int buildNumber, final TablerConfig config, final TournamentListener listener) throws InterruptedException {
        // Set listener
        if (listener == null) {
            // Thrown eagerly because the callbacks below call listener without null checks.
            throw new NullPointerException("Listener can't be null");
        }
        this.listener = listener;

        // Set game and user details
        this.gameId = gameId;
        this.buildNumber = buildNumber;
        this.userId = userId;
        this.deviceId = deviceId;

        // Set handler
        handler = ByteUtils.createHandler("NPTablerController");

        // Create the connection and message sender
        connection = new TablerConnection(config, new TablerMessageSigner(userId, sessionToken, productKey), new MessageCallback() {
            @Override
            public void onMessage(final TablerMessage message) {
                // Messages that arrive after disconnect are dropped before validation.
                if (!isConnected()) {
                    return;
                }

                try {
                    // A validation failure is treated as fatal: the listener gets onError and the
                    // session is torn down.
                    MessageCodec.validate(message);
                } catch (final InvalidMessageException e) {
                    NPLog.i(new StringBuilder("[TablerController] received invalid message").append(e).toString());
                    if (isConnected()) {
                        listener.onError();
                    }
                    disconnect();
                    return;
                }

                // General variables
                final Map<String, Object> payload = message.getPayload();

                // Payload values are cast straight to the expected types. A value of another type
                // throws ClassCastException, and a missing key that is unboxed to int throws
                // NullPointerException.
                switch (message.getType()) {
                    case Error: {
                        final int value = (Integer) payload.get("errorCode");
                        final ErrorCode errorCode = ErrorCode.fromCode(value);
                        // GAME_OVER (code 200) ends the session quietly. Any other code, including
                        // one that fromCode cannot map and so returns null for, reports onError
                        // and is logged. Both paths disconnect.
                        if (errorCode != ErrorCode.GAME_OVER) {
                            if (isConnected()) {
                                listener.onError();
                            }
                            NPLog.e(new StringBuilder("[TablerController] Encountered error ").append(value).toString());
                        }
                        disconnect();
                        break;
                    }
                    case RoomDetails: {
                        final int magic = (Integer) payload.get("magic");
                        final String roomId = (String) payload.get("roomGuId");
                        // The magic is stored before the connected check, so the connection gets
                        // it even when the listener is not told.
                        connection.setMagic(magic);

                        final List<Map<String, Object>> playerDetailsRaw = (List<Map<String, Object>>) payload.get("players");

                        // TournamentPlayer objects are built only when the listener will be
                        // called. The endpoints below are parsed in either case.
                        if (isConnected()) {
                            final List<TournamentPlayer> playerDetails = new ArrayList<TournamentPlayer>(playerDetailsRaw.size());
                            for (final Map<String, Object> play : playerDetailsRaw) {
                                playerDetails.add(parseTournamentPlayer(play));
                            }

                            listener.onRoomDetails(roomId, playerDetails);
                        }

                        // Parse endpoints
                        final List<PlayerEndpoint> endpoints = new ArrayList<PlayerEndpoint>(playerDetailsRaw.size());
                        for (final Map<String, Object> play : playerDetailsRaw) {
                            endpoints.add(parseEndpoint(play));
                        }

                        // Send to message sender
                        if (isConnected()) {
                            // The sender starts with the connection's local address as the only
                            // half of its endpoint pair, plus the room magic and id. Then each
                            // player from the message is added in list order.
                            messageSender.startRoom(EndpointPair.of(connection.getLocalAddress(), null), magic, roomId);
                            for (final PlayerEndpoint point : endpoints) {
                                messageSender.putPlayer(point);
                            }
                        }
                        break;
                    }
                    case RoomUpdate: {
                        final RoomUpdateType updateType = RoomUpdateType.fromValue((Integer) payload.get("updateType"));
                        @SuppressWarnings("unchecked")
                        final Map<String, Object> player = (Map) payload.get("player");
                        // Joined adds the new endpoint whether or not the session is still
                        // connected. Left removes the player by its magic number rather than by
                        // user id.
                        switch (updateType) {
                            case Joined:
                                if (isConnected()) {
                                    listener.onPlayerJoined(parseTournamentPlayer(player));
                                }
                                messageSender.putPlayer(parseEndpoint(player));
                                break;
                            case Left:
                                if (isConnected()) {
                                    listener.onPlayerLeft(parseTournamentPlayer(player));
                                }
                                messageSender.removePlayer((Integer) player.get("magic"));
                                break;
                            case PlayerUpdated:
                                // Here the endpoint is replaced before the listener hears of the
                                // update, the reverse of the Joined order.
                                messageSender.putPlayer(parseEndpoint(player));
                                if (isConnected()) {
                                    listener.onPlayerUpdated(parseTournamentPlayer(player));
                                }
                                break;
                            default:
                                NPLog.i(new StringBuilder("[TablerController] Received room update ").append(payload)
                                        .append("of unknown type")
                                        .append(updateType).toString());
                                break;
                        }
                        break;
                    }
                    case RoomLocked:
                        // The value is passed on as milliseconds, as the timeLeftMs key gives it.
                        listener.onRoomLocked((Integer) payload.get("timeLeftMs"));
                        break;
                    case RoomLockCanceled:
                        if (isConnected()) {
                            listener.onRoomLockCanceled();
                        }
                        break;
                    case RandomSeedSet:
                        if (isConnected()) {
                            listener.onRandomSeed((Integer) payload.get("seed"));
                        }
                        break;
                    case GameStarted:
                        if (isConnected()) {
                            listener.onGameStarted();
                        }
                        break;
                    case GameFinished:
                        if (isConnected()) {
                            // The results list has the same map shape as RoomDetails players, so
                            // parseTournamentPlayer is reused for it.
                            final List<Map<String, Object>> playerDetailsRaw = (List) payload.get("results");
                            final List<TournamentPlayer> playerDetails = new ArrayList<TournamentPlayer>(playerDetailsRaw.size());

                            for (final Map<String, Object> play : playerDetailsRaw) {
                                playerDetails.add(parseTournamentPlayer(play));
                            }
                            listener.onGameFinished(playerDetails);
                        }
                        break;
                    case UserTCPBroadcast:
                        if (isConnected()) {
                            listener.onTcpBroadcast((byte[]) payload.get("buffer"), (String) payload.get("userId"));
                        }
                        break;
                    case RoomPulse: {
                        if (isConnected()) {
                            final List<Map<String, Object>> playerStatesRaw = (List) payload.get("playerState");
                            final List<TournamentPlayerUpdate> updates = new ArrayList<TournamentPlayerUpdate>(playerStatesRaw.size());

                            for (final Map<String, Object> playStates : playerStatesRaw) {
                                final String userId = (String) playStates.get("userId");
                                // Each state number is mapped through PlayerState.fromValue, so 1
                                // becomes Finished and an unknown number becomes null. score must
                                // be a Float or null, or the cast throws.
                                final PlayerState state = PlayerState.fromValue((Integer) playStates.get("state"));
                                final Float score = (Float) playStates.get("score");
                                TournamentPlayerUpdate update;
                                update = new TournamentPlayerUpdate(userId, state, score);
                                updates.add(update);
                            }

                            listener.onPlayersUpdated(updates);
                        }
                        break;
                    }
                    case SyncEventFired: {
                        if (isConnected()) {
                            final String syncEvent = (String) payload.get("eventName");
                            // For example, reason 1 becomes TIMEOUT, and an unknown code reaches
                            // the listener as null.
                            final SyncEventReason reason = SyncEventReason.fromCode((Integer) payload.get("reason"));
                            listener.onSyncEvent(syncEvent, reason);
                        }
                        break;
                    }
                    case HeartBeat:
                        // Heartbeats need no handling here
                        break;
                    default:
                        // Types that are known but not handled are only logged at debug level, so
                        // the session continues.
                        NPLog.d(new StringBuilder("[TablerController] Received message ").append(message).append(" I don't handle").toString());
                        break;
                }
            }

            @Override
            public void onSessionEnded() {
                if (!isConnected()) {
                    return;
                }

                // Unlike the error callbacks below, this one disconnects before it notifies the
                // listener.
                disconnect();
                listener.onSessionClosed();
            }

            @Override
            public void onFailed() {
                if (!isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public void onConnectionClosed() {
                if (!isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public void onTimeout() {
                if (!isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public void onAuthFailed() {
                if (!isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public void onFatalError() {
                // This runs without an isConnected guard, so the error is reported even after a
                // disconnect. The disconnect that follows then does nothing when isConnected is
                // false.
                listener.onError();
                disconnect();
            }

            @Override
            public void onConnected() {
                // This runs without a guard, because isConnected may not yet be true at this
                // point.
                listener.onConnected();
            }

            @Override
            public void onDisconnected() {
                if (!isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }
        }, handler);

        // The sender gets the same handler and the local userId. UDP broadcasts are passed on only
        // while connected.
        messageSender = new TablerMessageSender(new BroadcastCallback() {
            @Override
            public void onBroadcast(final byte[] bytes, final String userId) {
                if (isConnected()) {
                    listener.onUdpBroadcast(bytes, userId);
                }
            }
        }, this.userId, handler);
    }

    public void connect(final String host, final int port) {
        // An existing session is closed at the connection level only. The sender is not stopped
        // and the looper is not quit, unlike in disconnect.
        if (connection.isConnected()) {
            connection.disconnect();
        }

        connection.connect(host, port);
    }

    public void disconnect() {
        // Does nothing when isConnected is false. The callbacks above call disconnect after
        // notifying, and this check stops them from tearing down twice.
        if (!isConnected()) {
            return;
        }

        // Disconnect
        connection.disconnect();
        if (messageSender != null) {
            messageSender.stop();
        }
        // Queue the quit so any pending messages in the handler will be processed first
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    NPLog.d("NPTablerController - Sending quit _requestHandler message");
                    // Stops the loop of the thread created in the constructor, and work posted to
                    // this handler afterwards is not run.
                    handler.getLooper().quit();
                }
            }
        });
        NPLog.i("[TablerController] Disconnected");
    }

    public boolean isConnected() {
        // The null check lets callbacks call this while the constructor has not yet assigned
        // connection, and it returns false then.
        return connection != null && connection.isConnected();
    }

    public void joinTournament(final int tournamentId) {
        // A null matchId leaves the matchId key out of the Connect payload altogether.
        sendConnect(tournamentId, null);
    }

    public void joinMatch(final int tournamentId, final int matchId) {
        sendConnect(tournamentId, matchId);
    }

    public void sendScoreUpdate(final float score) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        // The float is autoboxed, so the payload holds a Float.
        payload.put("score", score);
        sendMessage(new TablerMessage(MessageType.ScoreUpdate, payload));
    }

    public void reportFinished(final PlayerState reason) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        // The state's integer is sent, so Forfeit sends 2 and Quit sends 3.
        payload.put("reason", reason.getValue());
        sendMessage(new TablerMessage(MessageType.UserFinishedPlaying, payload));

        if (isConnected()) {
            // onLocalFinished is posted instead of called directly, so it runs on the handler
            // thread after this method returns, and only if the session is still connected at that
            // point.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected()) {
                        listener.onLocalFinished();
                    }
                }
            });
        }
    }

    public void sendTcpBroadcast(final byte[] buffer) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("buffer", buffer);
        sendMessage(new TablerMessage(MessageType.UserTCPBroadcast, payload));
    }

    public void sendUdpBroadcast(final byte[] buffer) {
        // Returns silently when not connected or when the sender is not ready, and unlike
        // sendMessage it logs nothing.
        if (!isConnected() || !messageSender.isReady()) {
            return;
        }

        try {
            if (isConnected()) {
                messageSender.sendBroadcast(buffer);
            }
        } catch (final EncodeException e) {
            // An encoding failure is only logged with the buffer in hex, and the caller gets no
            // error.
            NPLog.e(new StringBuilder("[TablerController] Failed to encode broadcast ").append(ByteUtils.toHex(buffer))
                    .append(" due to ")
                    .append(e).toString());
        }
    }

    public void registerSyncEvent(final String syncEvent, final int timeout) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        // The timeout is given in seconds and sent in milliseconds: 5 becomes 5000. Values above
        // 2147483 overflow int.
        final int timeoutInMilis = timeout * 1000;
        payload.put("eventName", syncEvent);
        payload.put("timeoutMs", timeoutInMilis);
        sendMessage(new TablerMessage(MessageType.SyncEventRegister, payload));
    }

    public void ackSyncEvent(final String syncEvent) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("eventName", syncEvent);
        sendMessage(new TablerMessage(MessageType.SyncEventAck, payload));
    }

    public void modifyScore(final float score, final String recUserId) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        // Always sends the ScoreModifier action, with the score as a float delta applied to the
        // recording of recUserId.
        payload.put("type", RecordingAction.ScoreModifier.getValue());
        payload.put("recordingUserId", recUserId);
        payload.put("delta", score);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    public void controlRecording(final RecordingAction action, final String recUserId) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("type", action.getValue());
        payload.put("recordingUserId", recUserId);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    /**
     * rewind sends the Rewind action and rewindBy the FastForward action. The int delta is widened
     * to float.
     */
    public void rewind(final int delta, final String recUserId) {
        sendRewind(RecordingAction.Rewind, delta, recUserId);
    }

    public void rewindBy(final int delta, final String recUserId) {
        sendRewind(RecordingAction.FastForward, delta, recUserId);
    }

    /**
     * Builds the Connect message shared by both join methods. Platform is always Android, so the
     * platform value sent is 1.
     */
    private void sendConnect(final int tournamentId, final Integer matchId) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("userId", userId);
        payload.put("platform", Platform.Android.getValue());
        payload.put("gameId", gameId);
        payload.put("buildNumber", buildNumber);
        payload.put("deviceId", deviceId);
        payload.put("tournamentId", tournamentId);

        if (matchId != null) {
            payload.put("matchId", matchId);
        }

        sendMessage(new TablerMessage(MessageType.Connect, payload));
    }

    private void sendMessage(final TablerMessage message) {
        if (!isConnected()) {
            // The message is logged and dropped rather than queued, so a join called before
            // connect has no effect.
            NPLog.e(new StringBuilder("[TablerController] Trying to send ").append(message).append(" while not connected").toString());
            return;
        }

        connection.send(message);
    }

    /**
     * Each UDP address is built only when both its host and its port are present, and otherwise
     * that half of the pair is null. magic must be present, because unboxing a missing value
     * throws.
     */
    private static PlayerEndpoint parseEndpoint(final Map<String, Object> playerEndpointInfo) {
        final int magic = (Integer) playerEndpointInfo.get("magic");
        final String publicUdpHost = (String) playerEndpointInfo.get("publicUdpHost");
        final Integer publicUdpPort = (Integer) playerEndpointInfo.get("publicUdpPort");
        final String privateUdpHost = (String) playerEndpointInfo.get("privateUdpHost");
        final Integer privateUdpPort = (Integer) playerEndpointInfo.get("privateUdpPort");

        InetSocketAddress publicUdpAddress = null;
        InetSocketAddress privateUdpAddress = null;
        if (publicUdpHost != null && publicUdpPort != null) {
            // The InetSocketAddress constructor tries to resolve a host name, which can block for
            // a DNS lookup. A port outside 0 to 65535 throws IllegalArgumentException.
            publicUdpAddress = new InetSocketAddress(publicUdpHost, publicUdpPort);
        }
        if (privateUdpHost != null && privateUdpPort != null) {
            privateUdpAddress = new InetSocketAddress(privateUdpHost, privateUdpPort);
        }
        return new PlayerEndpoint(magic, EndpointPair.of(publicUdpAddress, privateUdpAddress), (String) playerEndpointInfo.get("userId"));
    }

    private static TournamentPlayer parseTournamentPlayer(final Map<String, Object> playerDetailsInfo) {

        final String userId = (String) playerDetailsInfo.get("userId");
        final String name = (String) playerDetailsInfo.get("displayName");
        final String imageUrl = (String) playerDetailsInfo.get("imageUrl");
        final String countryCode = (String) playerDetailsInfo.get("countryCode");
        // level and xp must be present, because they are unboxed to int.
        final int level = (Integer) playerDetailsInfo.get("level");
        final int xp = (Integer) playerDetailsInfo.get("xp");
        // An unknown type number gives a null PlayerType, and isAi then returns true, since null
        // is not Human.
        final PlayerType type = PlayerType.fromValue((Integer) playerDetailsInfo.get("type"));

        // The public constructor starts the player in NotStarted with no score.
        return new TournamentPlayer(userId, type, name, imageUrl, countryCode, xp, level);
    }

    private void sendRewind(final RecordingAction action, final float delta, final String recUserId) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("type", action.getValue());
        payload.put("recordingUserId", recUserId);
        // The delta arrives as a float widened from the int that rewind or rewindBy received, so
        // the payload holds a Float, as in modifyScore.
        payload.put("delta", delta);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

}
