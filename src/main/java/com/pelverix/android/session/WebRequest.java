/*
 * Represents one backend POST. The constructor serializes the payload to JSON, builds a Volley
 * multipart or JSON request wired to ResponseListener and ErrorListener, and sets its retry
 * policy. The state starts IN_PROCESS and changes once, to FINISHED in a listener or CANCELLED in
 * RequestHandle.cancel, and a listener event arriving after that change is ignored. The owner's
 * single RequestCallback gets onSuccess, onError or onFinished to match. toWebException converts a
 * Volley error, reading a display message and error code from a JSON error body when one is
 * present.
 */
package com.pelverix.android.session;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelverix.android.network.JsonWebResponse;
import com.pelverix.android.network.MultipartRequest;
import com.pelverix.android.network.NextpeerJsonRequest;
import com.pelverix.android.open.NPAssert;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * A representation of a backend web request.
 */
public final class WebRequest {

	/**
	 * Static counter shared by all requests, giving each one a sequential id that is used only in
	 * toString.
	 */
	private static int requestCounter = 0;

	/**
	 * onSuccess and onError follow a completed response, and onFinished follows a cancel.
	 */
	public static interface RequestCallback {

		public void onSuccess(JsonWebResponse response);

		public void onError(WebException error);
		
		public void onFinished();
	}

	public enum RequestState {
		
		IN_PROCESS,
		FINISHED,
		CANCELLED
	}

	/**
	 * An inner class, so it can reach this request's state, Volley request and callback.
	 */
	public final class RequestHandle {
		
		public final WebRequest getRequest() {
			return WebRequest.this;
		}
		
		public final void cancel() {
			NPAssert.isTrue(executor.isOnBackgroundThread(), "this hanlde has valid state only on BG thread");
			
			// setState asserts that the request is still IN_PROCESS, so cancelling a request that
			// has already finished or been cancelled trips that assertion.
			setState(RequestState.CANCELLED);
			// Even if Volley still delivers a result, the listeners now see CANCELLED and drop it.
			volleyRequest.cancel();
			
			if (callback != null) {
				// onFinished is called directly on the calling background thread, not posted.
				callback.onFinished();
			}
		}
	}

	private final Map<String, Map<String, Object>> parameters;
	private final File file;
	private final String filePartName;
	private final int requestId;
	
	private final String url;
	
	final BackendThreads executor;
	
	private final Request<?> volleyRequest;
	
	private final RequestHandle handle;
	
	RequestState state;
	
	/**
	 * May be null; the listeners and cancel then skip notification.
	 */
	RequestCallback callback;
	
	public WebRequest(BackendThreads executor, String url, File file, String filePartName, Map<String, Map<String, Object>> parameters) {
		super();
		
		this.state = RequestState.IN_PROCESS;
		
		this.executor = executor;
		
		this.url = url;
		this.file = file;
		this.filePartName = filePartName;
		this.parameters = parameters;
		
		this.volleyRequest = buildVolley(url, this.file, this.filePartName, this.parameters);
		// Timeout is 15000 ms for a plain post and 20000 ms with a file, with one retry; Volley
		// adds timeout × multiplier before retrying, so a plain post waits 15000 ms and then 30000
		// ms.
		this.volleyRequest.setRetryPolicy(new DefaultRetryPolicy(this.file == null ? 15000 : 20000, 1,  1.0f));
		this.handle = new RequestHandle();

		this.requestId = requestCounter++; 
	}
	
	public void setCallback(RequestCallback callback) {
		this.callback = callback;
	}
	
	public RequestHandle getHandle() {
		return this.handle;
	}
	
	/**
	 * The only allowed transitions are from IN_PROCESS to FINISHED or CANCELLED; a second
	 * transition trips the first assertion.
	 */
	protected void setState(RequestState newState) {
		
		NPAssert.isTrue(this.state == RequestState.IN_PROCESS, "the only allowed change is from in process");
		NPAssert.isTrue(newState != RequestState.IN_PROCESS, "cant change to in process");
		
		this.state = newState;
	}
	
	/**
	 * Return the underlying volley request
	 */
	public Request<?> getVolleyRequest() {
		return this.volleyRequest;
	}
	
	protected boolean isInProcess() {
		// The state is only valid on the background thread, where the listeners and cancel change
		// it.
		NPAssert.isTrue(this.executor.isOnBackgroundThread(), "this request has valid state only on BG thread");
		if (this.state == RequestState.IN_PROCESS) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final String toString() {
		
		final StringBuilder builder = new StringBuilder();
		builder.append("NPWebRequest [");
		builder.append("mUrl=");
		builder.append(this.url).append(", ");
		builder.append("mFilePartName=");
		builder.append(this.filePartName).append(", ");
		builder.append("mParameters=");
		builder.append(this.parameters).append(", ");
		builder.append("mRequestId=");
		builder.append(this.requestId).append(", ");
		builder.append("mState=");
		builder.append(this.state);
		builder.append("]");
		
		return builder.toString();
	}

	private Request<?> buildVolley(String url, File partData, String partName, Map<String, Map<String, Object>> parameters) {

		final String jsonParameters;
		Request<?> request;

		// The whole nested payload becomes one JSON object string; null parameters give a null
		// body.
		jsonParameters = parameters == null ? null : new Gson().toJsonTree(parameters, new TypeToken<Map<String, String>>() {}.getType()).getAsJsonObject().toString();

		// The listeners hold this request so they can check and set its state when Volley calls
		// back.
		final ErrorListener errorListener = new ErrorListener(this);
		final ResponseListener responseListener = new ResponseListener(this);

		// A file selects multipart, which needs a non-empty part name; without a file the part
		// name must be null.
		if (partData != null) {
			
			NPAssert.isStringNotEmpty(partName, "multipart request partname cannot be empty");
			
			request = new MultipartRequest(url, partData, partName, jsonParameters, responseListener, errorListener);
		} else {
			
			NPAssert.isNull(partName, "in a regular post request multipart part name cannot exist");
			
			request = new NextpeerJsonRequest(url, jsonParameters, responseListener, errorListener);
		}
		
		return request;
	}
	
	/**
	 * Picks the exception from what the error holds: a null error gives a generic failure, and an
	 * unknown-host cause gives a no-connection message without a status. No network response gives
	 * no status, and a null body gives the status only. A body that is not a JSON object adds the
	 * raw text. A JSON object body adds the optional "message" and "errorCode"; for example,
	 * status 401 with {"message":"expired","errorCode":7} yields 401, "expired" and 7.
	 */
	static WebException toWebException(VolleyError volleyError) {
		Integer httpStatusCode = null;

		if (volleyError == null) {
			return new WebException("Http request failed - No specific error", null);
		} else if (volleyError.getCause() instanceof UnknownHostException) {
			return new WebException("Lumora requires an internet connection. It seems that there is no active connection available.", null);
		} else if (volleyError.networkResponse == null) {
			return new WebException("Http request failed with no response", volleyError, httpStatusCode, null, null);
		} else {
			httpStatusCode = volleyError.networkResponse.statusCode;
			if (volleyError.networkResponse.data == null) {
				return new WebException("Http request failed with status code " + httpStatusCode, httpStatusCode);
			}
		}

		String nextpeerDisplayMessage = null;
		Integer nextpeerErrorCode = null;
		
		// An empty body (length 0) gets past the null check above but skips parsing, which gives
		// "Http error" with the status and no display fields.
		if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null && volleyError.networkResponse.data.length > 0) {
			
			// The bytes are decoded with the platform default charset.
			final String responseString = new String(volleyError.networkResponse.data);

			final JsonObject json;
			try {
				// Syntax errors, and values that are not objects such as an array, are caught and
				// reported together with the raw body.
				json = new JsonParser().parse(responseString).getAsJsonObject();
			} catch (final JsonSyntaxException | IllegalStateException exception) {
				// Not JSON, or JSON but not an object

				return new WebException("Http request failed with status code " + httpStatusCode + " and non json data " + responseString + " (" + exception + ")", httpStatusCode);
			}

			if (json != null) {
				
				// Display message and error code are read only when the parsed value is not a JsonNull,
				// and each field only when present, non-null and not a JsonNull itself.
				if (!((Object) json instanceof JsonNull)) {
					
					final JsonElement message = json.has("message")  &&  json.get("message")  !=  null  &&  !(json.get("message")  instanceof JsonNull) ? json.get("message") : null;
					if (null != message) {
						nextpeerDisplayMessage = message.getAsString();
					}
					
					final JsonElement errorCode = json.has("errorCode")  &&  json.get("errorCode")  !=  null  &&  !(json.get("errorCode")  instanceof JsonNull) ? json.get("errorCode") : null;
					if (null != errorCode) {
						// errorCode must be numeric or a numeric string for getAsInt, and no
						// exception from it is caught here.
						nextpeerErrorCode = errorCode.getAsInt();
					}
				}
			}
		}

		return new WebException("Http error", volleyError, httpStatusCode, nextpeerDisplayMessage, nextpeerErrorCode);
	}
}
