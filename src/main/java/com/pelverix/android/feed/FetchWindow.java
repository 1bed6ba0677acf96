package com.pelverix.android.feed;

/**
 * Which part of a feed a fetch asks for; sent to the server as "section". PRESENT replaces the
 * list, FUTURE brings newer posts and PAST older ones.
 */
public enum FetchWindow {

	PRESENT(0),
	FUTURE(1),
	PAST(2);

	private final int value;

	private FetchWindow(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
