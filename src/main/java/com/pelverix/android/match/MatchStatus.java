/*
 * Maps the server's integer match status to a constant: 0, 1 and 2 give ONGOING, COMPLETED and
 * LOCKED, and any other code gives UNSUPPORTED.
 */
package com.pelverix.android.match;

/**
 * Enumerator describing all possible match statuses
 */
public enum MatchStatus {

	ONGOING(0),
	COMPLETED(1),
	LOCKED(2),
	UNSUPPORTED(Integer.MAX_VALUE);
	
	private int code;
	
	private MatchStatus(int code) {
		this.code = code;
	}
	
	public static MatchStatus fromCode(int code) {
		for (MatchStatus status : MatchStatus.values()) {
			if (status.code == code) {
				return status;
			}
		}
		
		return UNSUPPORTED;
	}
}
