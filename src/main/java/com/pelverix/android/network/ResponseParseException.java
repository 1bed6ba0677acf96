package com.pelverix.android.network;

/**
 * Thrown when a value can not be read from a web response.
 */
public class ResponseParseException extends Exception {

	public ResponseParseException(final String message) {
		super(message);
	}

	public ResponseParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
