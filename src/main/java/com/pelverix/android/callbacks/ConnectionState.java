package com.pelverix.android.callbacks;

/**
 * The connection state of the current user in {@link TournamentService}.
 */
enum ConnectionState {
	Disconnected, Connecting, WaitingForRoom, EnteredRoom, RoomLocked, StartedTournament, FinishedTournament, ReportedFinish
}
