package com.pelverix.android;

/**
 * An exception occurred during Nextpeer sessions
 */
public class NextpeerException extends Exception {
	/**
	 * An optional message to display to the user
	 */
	private final String displayMessage;
	
	public NextpeerException(final String message) {
		// The public constructors always leave the display message null. Only subclasses can set
		// one.
		this(message, null, null);
	}
	
	public NextpeerException(final String message, final Exception e) {
		this(message, e, null);
	}

	protected NextpeerException(final String logMessage, final Exception e, final String displayMessage) {
		super(logMessage, e);
		this.displayMessage = displayMessage;
	}
	
	/**
     * Returns an optional message which can be displayed to a user.
     * 
     * @return A message that can be displayed, or <code>null</code> if no such message exists.
     */
	public String getNextpeerDisplayMessage() {
		return displayMessage;
	}
	
	/**
	 * Shows only the display message, not the log message or the cause.
	 */
	public String toString() {
		return "NextpeerException [Display Message=" + displayMessage + "]";
	}
}
