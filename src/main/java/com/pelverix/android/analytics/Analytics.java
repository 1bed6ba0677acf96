package com.pelverix.android.analytics;

import com.pelverix.android.open.NPLog;

/**
 * Records the SDK's usage events. The analytics service is not part of this build: each event
 * goes to {@link NPLog} at once, so nothing is kept back for {@link #flush()}.
 */
public final class Analytics {

	private static String appPackage;

	private Analytics() {
	}

	public static void setAppPackage(String packageName) {
		appPackage = packageName;
	}

	public static void logEvent(String event) {
		NPLog.d("Analytics [" + appPackage + "] " + event);
	}

	public static void logEvent(String event, String key, String value) {
		NPLog.d("Analytics [" + appPackage + "] " + event + " {" + key + "=" + value + "}");
	}

	public static void trackScreenView(String screenName) {
		logEvent("Screen view: " + screenName);
	}

	/**
	 * Events are logged as they come, so there is nothing to send here.
	 */
	public static void flush() {
	}
}
