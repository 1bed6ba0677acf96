package com.pelverix.android.network;

/** A callback for dealing with responses or errors from Nextpeer web services */
public abstract class WebServiceCallback {
	/**
	 * Occurs when a web service call is made successfully
	 *
	 * @param webResponse
	 *            the object that can extract data from the response
	 */
	public abstract void onSuccess(WebResponse webResponse);

	/**
	 * Occurs when a web service call is failed.
	 */
	public abstract void onFailure(Throwable e, String desciption,
			Integer errorStatusCode);
}
