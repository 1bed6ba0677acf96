package com.pelverix.android.ui.common;

import android.app.Activity;
import android.content.Intent;

import com.pelverix.android.open.NPLog;

/**
 * Forwards the result of one started activity to a listener.
 */

public final class ActivityResultDispatcher {
	
	/**
	 * Holds one pending request only; a second startForResult replaces the first listener and
	 * request code.
	 */
	private static ActivityResultDispatcher instance = null;
	
	private ResultListener listener;
	private int requestCode;
	
	public static interface ResultListener {
		public abstract void onResult(final int resultCode, final Intent data);
	}
	
	public static ActivityResultDispatcher getInstance() {
		if (instance == null) {
			instance = new ActivityResultDispatcher();
		}
		return instance;
	}
	
	private ActivityResultDispatcher() { } 
	
	public final void startForResult(final Activity activity, final Intent intent, final int requestCode, final ResultListener listener) {
		this.listener = listener;
		this.requestCode = requestCode;
		activity.startActivityForResult(intent, requestCode);
	}
	
	public final void onResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code, or with no pending request, are logged and dropped, not delivered.
		if (requestCode == this.requestCode && this.listener != null) {
			final ResultListener current = this.listener;
			this.listener = null;
			current.onResult(resultCode, data);
		} else {
			NPLog.e("onActivityResult - External activity request code is different then ongoing activity");
		}
	}

}
