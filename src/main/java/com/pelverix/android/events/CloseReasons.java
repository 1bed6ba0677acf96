package com.pelverix.android.events;

/**
 * Posted when the gate closes, with the reason. Each subscriber answers through the callback
 * once it has handled the close.
 */
public class CloseReasons {

	public enum CloseReason {
		SignOut,
		BackPress,
		General
	}

	/**
	 * Called by each subscriber when it has handled the event.
	 */
	public interface ResultCallback {
		void onResult();
	}

	private final CloseReason reason;

	private final ResultCallback callback;

	public CloseReasons(CloseReason reason, ResultCallback callback) {
		this.reason = reason;
		this.callback = callback;
	}

	public CloseReason getReason() {
		return reason;
	}

	public ResultCallback getCallback() {
		return callback;
	}
}
