/*
 * Receives a Volley error and moves to the background executor. There it marks the owning
 * WebRequest finished and gives its callback a converted WebException, unless the request has
 * already left the in-process state.
 */
package com.pelverix.android.session;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorListener implements Response.ErrorListener {

	final WebRequest request;
	
	ErrorListener(WebRequest request) {
		this.request = request;
	}

	@Override
	public void onErrorResponse(final VolleyError error) {
		
		// The work is posted because isInProcess and setState assert that they run on the
		// background thread.
		this.request.executor.postBackground(new Runnable() {
			
			final VolleyError volleyError = error;
			final ErrorListener listener = ErrorListener.this;
			
			@Override
			public void run() {
				// A request already cancelled through its handle is no longer in process, so a
				// late error is dropped and the callback hears nothing more.
				if (!listener.request.isInProcess()) {
					return;
				}
				
				listener.request.setState(WebRequest.RequestState.FINISHED);
				
				if (listener.request.callback != null) {
					listener.request.callback.onError(WebRequest.toWebException(this.volleyError));
				}
			}
		});
	}
}
