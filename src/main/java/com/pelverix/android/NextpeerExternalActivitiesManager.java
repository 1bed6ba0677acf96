package com.pelverix.android;

import android.app.Activity;
import android.content.Intent;

import com.pelverix.android.open.NPLog;

/**
 * Helper class for retrieving the result from an external activity that was
 * started for result.
 * 
 */
public class NextpeerExternalActivitiesManager { 

	public interface OnActivityResultListener {
		public void onActivityResult(int resultCode, Intent data);
	}
	
	/**
	 * The single instance is created on the first call to getInstance. No synchronization is
	 * shown, so that call is expected to come from one thread.
	 */
	private static NextpeerExternalActivitiesManager instance = null;
	/**
	 * Only one pending request is tracked. Each startActivityForResult call replaces the listener
	 * and request code of any earlier request.
	 */
	private OnActivityResultListener resultListener;
	private int requestCode;
	
	public static NextpeerExternalActivitiesManager getInstance() {
		if (instance == null) {
			instance = new NextpeerExternalActivitiesManager();
		}
		return instance;
	}
	
	private NextpeerExternalActivitiesManager() {}
	
	/**
	 * Starts an external activity.
	 * 
	 * @param activity
	 *            The hosting activity to which the external activity will
	 *            return.
	 * @param externalActivityIntent
	 *            The intent describing the external activity to be started.
	 * @param requestCode
	 *            The package specific value for which the result will be set.
	 * @param listener
	 *            A listener that will be notified once the external activity
	 *            returns with a result.
	 */
	public void startActivityForResult(Activity activity, Intent externalActivityIntent, int requestCode, OnActivityResultListener listener) {
		// The listener and code are stored before launching, so they are in place when the host
		// forwards the result.
		resultListener = listener;
		this.requestCode = requestCode;
		activity.startActivityForResult(externalActivityIntent, requestCode);
	}

	/**
	 * Called by the hosting activity with the result to be forwarded to an
	 * external activity's result listener.
	 * 
	 * @param requestCode
	 *            The request code originally supplied to startActivityForResult,
	 *            allowing you to identify who this result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with a different request code is logged and dropped. The listener is not
		// cleared after delivery, so a repeated matching result reaches it again.
		if (requestCode == this.requestCode && resultListener != null) {
			resultListener.onActivityResult(resultCode, data);
		} else {
			NPLog.e("onActivityResult - External activity request code is different then ongoing activity");
		}
	}
}
