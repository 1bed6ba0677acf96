/*
 * Backend exception that adds an HTTP status code to the message, Volley cause, display message
 * and error code held by BackendException. The status code is null when no response was received.
 */
package com.pelverix.android.session;

import com.android.volley.VolleyError;

public final class WebException extends BackendException {

	private final Integer httpStatusCode;

	public WebException(String message, Integer httpStatusCode) {
		// The short form carries no Volley cause, display message or error code.
		this(message, null, httpStatusCode, null, null);
	}

	public WebException(String message, VolleyError volleyError, Integer httpStatusCode, String npDisplayMessage, Integer npErrorCode) {
		super(message, volleyError, npDisplayMessage , npErrorCode);
		
		this.httpStatusCode = httpStatusCode;
	}
	
	@Override
	public final String toString() {
		
		// The message and the cause are not part of this text; only the status code, display
		// message and error code are.
		final StringBuilder builder = new StringBuilder();
		builder.append("NPWebException [");
		builder.append("mHttpStatusCode=");
		builder.append(this.httpStatusCode).append(", ");
		builder.append("getNpDisplayMessage()=");
		builder.append(this.getNextpeerDisplayMessage()).append(", ");
		builder.append("getNpErrorCode()=");
		builder.append(this.getErrorCode());
		builder.append("]");
		
		return builder.toString();
	}
	
	public final Integer getHttpStatusCode() {
		return this.httpStatusCode;
	}
}
