/*
 * Declares a handler that supplies a token and a Session, and whose handleError receives a
 * reference, nested parameters and a WebException.
 */
package com.pelverix.android.b.api;

import com.pelverix.android.session.Session;
import com.pelverix.android.session.WebException;

import java.util.Map;

/**
 * Defines the interface for request handling.
 */
public interface RequestHandler {

	public String getToken();

	public Session getSession();

	public boolean handleError(String reference, Map<String, Map<String, Object>> parameters, WebException exception);
}
