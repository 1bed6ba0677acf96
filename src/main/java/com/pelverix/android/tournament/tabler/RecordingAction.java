package com.pelverix.android.tournament.tabler;

/**
 * The type wire values of a RecordingControl message.
 */
public enum RecordingAction {
    ScoreModifier(0), Pause(1), Resume(2), Stop(3), Rewind(4), FastForward(5);

    private final int _value;

    RecordingAction(final int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
