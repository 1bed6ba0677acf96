/*
 * Unchecked exception for a failed native screenshot step, with an optional message.
 */
package com.pelverix.android;

@SuppressWarnings("serial")
public class NextpeerScreenshotNativeCrashedException extends RuntimeException {

	public NextpeerScreenshotNativeCrashedException() {
		super();
	}

	public NextpeerScreenshotNativeCrashedException(String message) {
		super(message);
	}
}
