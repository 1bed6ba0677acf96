package com.pelverix.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;

/**
 * Parses a JSON response, common between regular and Multipart web requests
 */
public final class JsonResponseParser {

	/**
	 * Parses the response body as a JSON object.
	 * @param response Volley' response object
	 */
	public static Response<JsonObject> parseResponse(final NetworkResponse response) {
		try {
			// The charset comes from the response headers; Volley's HttpHeaderParser falls back to
			// ISO-8859-1 when none is declared.
			final String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response
					.success(new JsonParser().parse(jsonString).getAsJsonObject(),
							HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (final UnsupportedEncodingException e) {
			// Each parse failure is wrapped in ParseError and returned as an error response, never thrown
			// to the caller.
			return Response.error(new ParseError(e));
		} catch (final JsonParseException e) {
			return Response.error(new ParseError(e));
		} catch (final IllegalStateException e) {
			return Response.error(new ParseError(e));
		}
	}
}
