package com.pelverix.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.am;
import com.android.volley.toolbox.HttpHeaderParser;
import com.c.a.ay;
import com.c.a.az;
import com.c.a.ba;

import java.io.UnsupportedEncodingException;

/**
 * Parses a JSON response, common between regular and Multipart web requests
 */
public final class JsonResponseParser {

	/**
	 * Parses the response body as a JSON object.
	 * @param response Volley' response object
	 */
	public static Response<ay> parseResponse(final NetworkResponse response) {
		try {
			// The charset comes from the response headers; Volley's HttpHeaderParser falls back to
			// ISO-8859-1 when none is declared.
			final String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response
					.success(new ba().a(jsonString).g(),
							HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (final UnsupportedEncodingException e) {
			// Each parse failure is wrapped in am and returned as an error response, never thrown
			// to the caller.
			return Response.error(new am(e));
		} catch (final az e) {
			return Response.error(new am(e));
		} catch (final IllegalStateException e) {
			return Response.error(new am(e));
		}
	}
}
