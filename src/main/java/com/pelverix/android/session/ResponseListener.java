/*
 * Receives a Volley success response and casts it to a Gson JsonObject. On the background executor
 * it marks the owning WebRequest finished and gives its callback a JsonWebResponse wrapping that
 * object, unless the request has already left the in-process state.
 */
package com.pelverix.android.session;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.pelverix.android.network.JsonWebResponse;

final class ResponseListener implements Response.Listener {
	
	final WebRequest request;
	
	ResponseListener(WebRequest request) {
		this.request = request;
	}

	@Override
	public void onResponse(final Object response) {
		this.request.executor.postBackground(new Runnable() {
			
			// The cast runs when the Runnable is created, on the thread that delivered the
			// response, so a body that is not a JsonObject fails there and not on the background
			// thread.
			final JsonObject json = (JsonObject) response;
			final ResponseListener listener = ResponseListener.this;
			
			@Override
			public void run() {
				// Skips requests that were already cancelled, so a response arriving after cancel
				// is ignored.
				if (!listener.request.isInProcess()) {
					return;
				}
				
				listener.request.setState(WebRequest.RequestState.FINISHED);
				
				if (listener.request.callback != null) {
					listener.request.callback.onSuccess(new JsonWebResponse(json));
				}
			}
		});
	}
}
