package com.pelverix.android.callbacks;

/**
 * The last recording control asked for a ghost player in {@link TournamentService}.
 */
enum RecordingState {
	NotSet, Pause, Resume, Stop
}
