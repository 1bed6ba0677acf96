package com.pelverix.android.push.model;

public enum PushMessageType {
	TEST_DEVICE_TOKEN(0),
	CHALLENGE_INVITE(100),
	CHALLENGE_OVER(101),
	BUDDY_REQUEST(200),
	BUDDY_REQUEST_APPROVED(201),
	UNSUPPORTED(Integer.MAX_VALUE);

	/**
	 * This is the code used by the server-side to distinguish between the different notification types
	 */
	private final int code;
	
	private PushMessageType(int code) {
		this.code = code;
	}
	
	/**
	 * This is a linear scan over all values. Any unlisted code returns UNSUPPORTED, never null;
	 * for example, fromCode(102) gives UNSUPPORTED.
	 */
	public static PushMessageType fromCode(final int code) {
		PushMessageType[] values = PushMessageType.values();
		for(PushMessageType value : values) {
			if(value.code == code) {
				return value;
			}
		}
		
		return PushMessageType.UNSUPPORTED;
	}
	
}
