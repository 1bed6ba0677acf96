package com.pelverix.android.tournament.tabler;

/**
 * The kinds of tabler messages. The code is the type byte of a frame; the server uses the same
 * codes.
 */
public enum MessageType {
    HeartBeat(0),
    Error(1),
    Connect(2),
    RoomDetails(3),
    RoomUpdate(4),
    RoomLocked(5),
    RoomLockCanceled(6),
    RandomSeedSet(7),
    GameStarted(8),
    GameFinished(9),
    ScoreUpdate(10),
    RoomPulse(11),
    UserFinishedPlaying(12),
    UserTCPBroadcast(13),
    SyncEventRegister(14),
    SyncEventFired(15),
    SyncEventAck(16),
    RecordingControl(17);

    private final int _code;

    MessageType(final int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    /**
     * @return The type with the given code, or null if none has it.
     */
    public static MessageType fromCode(final int code) {
        for (final MessageType type : MessageType.values()) {
            if (type._code == code) {
                return type;
            }
        }
        return null;
    }
}
