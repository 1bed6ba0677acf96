package com.pelverix.android.analytics;

/**
 * The older name under which some callers record an event; it goes to {@link Analytics}.
 */
public final class NPFlurryUtil {

	private NPFlurryUtil() {
	}

	public static void logEvent(String event) {
		Analytics.logEvent(event);
	}
}
