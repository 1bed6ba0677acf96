package com.pelverix.android;

import android.app.Activity;
import android.content.Intent;

import com.pelverix.android.ui.common.ActivityResultDispatcher;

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
	public void startActivityForResult(Activity activity, Intent externalActivityIntent, int requestCode, final OnActivityResultListener listener) {
		// The request is kept by the ActivityResultDispatcher, to which NextpeerActivity forwards
		// its results. Only one pending request is tracked: a new one replaces any earlier one.
		ActivityResultDispatcher.getInstance().startForResult(activity, externalActivityIntent, requestCode, new ActivityResultDispatcher.ResultListener() {
			@Override
			public void onResult(int resultCode, Intent data) {
				listener.onActivityResult(resultCode, data);
			}
		});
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
		ActivityResultDispatcher.getInstance().onResult(requestCode, resultCode, data);
	}
}
