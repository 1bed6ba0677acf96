/*
 * Builds a POST request whose body is a multipart form holding one uploaded file plus a text part
 * named "name", and delivers the server's JSON reply to a listener. The constructor fills the
 * entity once; getBodyContentType and getBody then read from it, and the reply is parsed by
 * JsonResponseParser in the same way as in NextpeerJsonRequest.
 */
package com.pelverix.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.gson.JsonObject;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A multipart POST request that uploads a file and parses a JSON object response.
 */
public final class MultipartRequest extends Request {

	/**
	 * Created with the object and filled in the constructor, so it holds both parts before Volley
	 * asks for the headers or the body.
	 */
	private final MultipartEntity entity = new MultipartEntity();
	private final File file;
	private final String partName;
	private final String fileName;

	public MultipartRequest(final String url, final File file, final String partName, final String fileName,
			final Response.Listener<JsonObject> listener, final Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		this.file = file;
		this.partName = partName;
		this.fileName = fileName;
		// The file part goes in first under the caller's part name, then the "name" part carrying
		// fileName as UTF-8 text.
		entity.addPart(partName, new FileBody(file));
		try {
			entity.addPart("name", new StringBody(fileName, Charset.forName("UTF-8")));
		} catch (final UnsupportedEncodingException e) {
			// If UTF-8 were refused, only a log line is written and the entity keeps just the file
			// part.
			VolleyLog.e("UnsupportedEncodingException");
		}
	}

	@Override
	public String getBodyContentType() {
		// The header and the body in getBody() both come from the same entity, so they stay consistent.
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() {
		final ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		try {
			// The whole multipart body, file included, is written into memory on each call; a
			// write failure becomes an IllegalStateException rather than an empty body.
			entity.writeTo(byteArrayOS);
		}
		catch (final IOException e) {
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
			throw new IllegalStateException("Could not build multipart body", e);
		}
		return byteArrayOS.toByteArray();
	}

	@Override
	protected Response<JsonObject> parseNetworkResponse(final NetworkResponse response) {
		return JsonResponseParser.parseResponse(response);
	}

	/**
	 * Set in the constructor; the Request superclass only receives the error listener.
	 */
	private final Response.Listener<JsonObject> listener;

	@Override
	protected void deliverResponse(final Object response) {
		// This cast holds because parseNetworkResponse only ever produces JsonObject results.
		listener.onResponse((JsonObject) response);
	}


}
