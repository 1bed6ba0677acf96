/*
 * Sends a JSON request through Volley's JsonRequest with postBody as the body, and parses the
 * reply with the shared JsonResponseParser, so parse failures come back as ParseError responses.
 */
package com.pelverix.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonObject;

/**
 * @see com.android.volley.toolbox.JsonRequest
 * Parses the response with {@link JsonResponseParser}.
 */
public final class NextpeerJsonRequest extends JsonRequest<JsonObject> {

	public NextpeerJsonRequest(final String url, final String postBody,
			final Response.Listener<JsonObject> listener,
			final Response.ErrorListener errorListener) {
		super(url, postBody, listener, errorListener);
	}

	@Override
	protected Response<JsonObject> parseNetworkResponse(final NetworkResponse response) {
		return JsonResponseParser.parseResponse(response);
	}
}
