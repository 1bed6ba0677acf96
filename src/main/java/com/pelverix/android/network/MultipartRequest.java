package com.pelverix.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.a.a.ad;
import com.android.volley.a.a.ae;
import com.android.volley.a.ag;
import com.android.volley.aw;
import com.c.a.ay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A multipart POST request that uploads a file and parses a JSON object response.
 */
public final class MultipartRequest extends Request {

	private final ag entity = new ag();
	private final File file;
	private final String partName;
	private final String fileName;

	public MultipartRequest(final String url, final File file, final String partName, final String fileName,
			final Response.Listener<ay> listener, final Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		this.file = file;
		this.partName = partName;
		this.fileName = fileName;
		// The parts go into the entity in this order: the file under partName first, then fileName
		// under the fixed part name "name".
		entity.a(partName, new ad(file));
		try {
			entity.a("name", new ae(fileName));
		} catch (final UnsupportedEncodingException e) {
			aw.c("UnsupportedEncodingException");
		}
	}

	@Override
	public String l() {
		// The header and the body in m() both come from the same entity, so they stay consistent.
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] m() {
		final ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		try {
			entity.writeTo(byteArrayOS);
		}
		catch (final IOException e) {
			aw.c("IOException writing to ByteArrayOutputStream");
		}
		return byteArrayOS.toByteArray();
	}

	@Override
	protected Response<ay> parseNetworkResponse(final NetworkResponse response) {
		return JsonResponseParser.parseResponse(response);
	}

	/**
	 * This field is final, so the constructor must assign it.
	 */
	private final Response.Listener<ay> listener;

	@Override
	protected void deliverResponse(final Object response) {
		// This cast holds because parseNetworkResponse only ever produces ay results.
		listener.onResponse((ay) response);
	}


}
