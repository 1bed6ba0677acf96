package com.pelverix.android.events;

/**
 * Posted when the gate opens. Each subscriber answers through the callback once it is ready.
 */
public class ScreenshotEvent {

	/**
	 * Called by each subscriber when it has handled the event.
	 */
	public interface ResultCallback {
		void onResult();
	}

	private final ResultCallback callback;

	public ScreenshotEvent(ResultCallback callback) {
		this.callback = callback;
	}

	public ResultCallback getCallback() {
		return callback;
	}
}
