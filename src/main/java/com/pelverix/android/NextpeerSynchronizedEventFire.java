/*
 * Maps the codes 1 to 3 to the reasons a synchronized event fired; getByValue searches the
 * constants one by one and returns null for an unmatched code such as 0.
 */
package com.pelverix.android;

public enum NextpeerSynchronizedEventFire {
	ALL_REACHED(1), TIMEOUT(2), ALREADY_FIRED(3);
	
	private final int value;
	
	private NextpeerSynchronizedEventFire(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static NextpeerSynchronizedEventFire getByValue(int value) {
		NextpeerSynchronizedEventFire[] events = NextpeerSynchronizedEventFire.values();
		for (NextpeerSynchronizedEventFire event : events) {
			if (event.getValue() == value) {
				return event;
			}
		}
		return null;
	}
}
