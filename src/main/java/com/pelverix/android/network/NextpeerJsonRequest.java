package com.pelverix.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.pelverix.android.network.JsonRequest;
import com.c.a.ay;

/**
 * @see com.pelverix.android.network.JsonRequest
 * Parses the response with {@link JsonResponseParser}.
 */
public final class NextpeerJsonRequest extends JsonRequest<ay> {

	public NextpeerJsonRequest(final String url, final String postBody,
			final Response.Listener<ay> listener,
			final Response.ErrorListener errorListener) {
		super(url, postBody, listener, errorListener);
	}

	@Override
	protected Response<ay> parseNetworkResponse(final NetworkResponse response) {
		// Parsing is shared with MultipartRequest, so both request kinds give the same result type
		// and the same error wrapping.
		return JsonResponseParser.parseResponse(response);
	}
}
