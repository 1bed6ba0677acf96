package com.pelverix.android.feed;

/**
 * Who asked for a feed fetch; sent to the server as "fetchMode".
 */
public enum FeedRequest {

	/** A fetch the SDK started by itself (the refresh timer, a profile change). */
	AUTOMATIC(0),
	/** A fetch the player asked for (first load, pull to refresh, paging). */
	USER_INITIATED(1);

	private final int value;

	private FeedRequest(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
