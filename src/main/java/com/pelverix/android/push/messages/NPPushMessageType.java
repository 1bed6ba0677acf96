/*
 * Push message types, each keyed by a numeric code that Gson maps from the annotated strings.
 * fromValue turns a raw int back into a constant and falls back to TEST_DEVICE_TOKEN for any code
 * it does not list.
 */
package com.pelverix.android.push.messages;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

public enum NPPushMessageType implements NPGsonSerializable {
    @SerializedName("0") TEST_DEVICE_TOKEN(0),
    
	/** Challenge has been initiated. **/
    @SerializedName("100") CHALLENGE_INVITE(100),
    
    /** Challenge is over. **/
    @SerializedName("101") CHALLENGE_OVER(101),
    
    /** Buddy request has been initiated. **/
    @SerializedName("200") BUDDY_REQUEST(200),
    
    /** Buddy request has been approved. **/
    @SerializedName("201") BUDDY_REQUEST_APPROVED(201);
    
	private final int _value;
	
	private NPPushMessageType(int value) {
		_value = value;
	}
	
	/**
	 * Only 100, 101, 200 and 201 map to their own constants. Any other value, such as 0, 102 or
	 * -1, returns TEST_DEVICE_TOKEN.
	 */
	public static NPPushMessageType fromValue(int value) {
		switch (value) {
			case 100:
				return CHALLENGE_INVITE;
			case 101:
				return CHALLENGE_OVER;
			case 200:
				return BUDDY_REQUEST;
			case 201:
				return BUDDY_REQUEST_APPROVED;
			default:
				return TEST_DEVICE_TOKEN;
		}
	}
}
