/*
 * Maps integer action codes to PostActionType constants; fromCode scans the constants in
 * declaration order and returns UNSUPPORTED when no code matches, for example code 7.
 */
package com.pelverix.android.feed;

/**
 * Enumeration describing the possible action types.
 */
public enum PostActionType {

    INSTALL(0),
    OPEN_WEB_VIEW(1),
    CREATE_MATCH(2),
    SHARE(3),
    OPEN_POST_DETAILS(4),
	UNSUPPORTED(Integer.MAX_VALUE);
	
	private int code;
	
	private PostActionType(int code) {
		this.code = code;
	}
	
	public static PostActionType fromCode(int code) {
		for (PostActionType type : PostActionType.values()) {
			if (type.code == code) {
				return type;
			}
		}
		
		return UNSUPPORTED;
	}
}
