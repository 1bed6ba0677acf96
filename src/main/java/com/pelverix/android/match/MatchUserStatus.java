/*
 * Maps the server's integer player status to a constant, from 0 for NOT_PLAYED through 4 for
 * PLAYING; any other code, for example 9, yields UNSUPPORTED.
 */
package com.pelverix.android.match;

/**
 * Describes possible match user status states
 */
public enum MatchUserStatus {

	NOT_PLAYED(0),
	PLAYED(1),
	DID_NOT_FINISH(2),
	FORFEITED(3),
	PLAYING(4),
	UNSUPPORTED(Integer.MAX_VALUE);
	
	private int code;
	
	private MatchUserStatus(int code) {
		this.code = code;
	}
	
	public static MatchUserStatus fromCode(int code) {
		for (MatchUserStatus status : MatchUserStatus.values()) {
			if (status.code == code) {
				return status;
			}
		}
		
		return UNSUPPORTED;
	}
}
