/*
 * Runtime assertion helpers. Each check passes a condition to assertCondition, and a false
 * condition goes to fail with the text "Assertion <name> failed: <message>". fail writes the
 * message and the calling thread's stack trace to the Android error log, records an analytics
 * event, and throws AssertionException, so a failed check never returns normally. printException
 * uses the same stack formatting to turn a Throwable into a string, and it does not throw.
 */
package com.pelverix.android.open;

import android.os.Looper;
import android.util.Log;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.AssertionException;

public class NPAssert {
	public static void isOnUIThread(final String message) {
		// Compares the ID of the main looper's thread with the ID of the calling thread, so the
		// check passes only on the main thread.
		assertCondition(Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId(), "Running on UI thread (" + Looper.getMainLooper().getThread().getId() + " !=  " + Thread.currentThread().getId() + ")", message);
	}

	public static void holdsLock(final Object object, final String message) {
		// Thread.holdsLock checks only the calling thread. The object's toString is concatenated
		// into the name even when the check passes.
		assertCondition(Thread.holdsLock(object), "Thread " + Thread.currentThread().getName() + " holds a lock on " + object, message);
	}

	public static void isTrue(final boolean condition, final String message) {
		assertCondition(condition, "isTrue", message);
	}
	
	public static void isFalse(final boolean condition, final String message) {
		assertCondition(!condition, "isFalse", message);
	}

	public static void isNotNull(final Object object, final String message) {
		assertCondition(object != null, "isNotNull", message);
	}

	public static void isNull(final Object object, final String message) {
		assertCondition(object == null, "isNull", message);
	}
	
	public static void isStringNotEmpty(final String string, final String message) {
		// Both null and "" fail. A whitespace-only string passes because only isEmpty is checked.
		assertCondition(string != null && !string.isEmpty(), "String " + string + " is not null and not empty", message);
	}

	public static <T> void isSame(final T expected, final T actual, final String message) {
		// Compares references, not equals, so two equal but distinct strings fail.
		assertCondition(expected == actual, expected + " is same as " + actual, message);
	}

	public static void fail(String message) {
		
		Log.e("Nextpeer", message + ";  stack trace: <" + formatStackTrace(Thread.currentThread().getStackTrace()) + ">");
		
		Analytics.logEvent("NPA_ASSERTION_FAILURE", "message", message);
		
		// The throw comes after the log and analytics calls, so both still happen when a caller
		// catches the exception.
		throw new AssertionException(message);
	}
	
	public static String printException(Throwable error) {
		
		String message = error.toString() + " stack : [" + formatStackTrace(error.getStackTrace()) + "] ";
		
		return message;
	}
	
	/**
	 * Each frame becomes "\t<frame>\n", and an empty array gives "".
	 */
	private static String formatStackTrace(StackTraceElement[] stackTrace) {
		StringBuilder builder = new StringBuilder("");
		
		for (StackTraceElement element : stackTrace) {
			builder.append("\t").append(element.toString()).append("\n");
		}
		
		return builder.toString();
	}

	private static void assertCondition(final boolean condition, final String name, final String message) {
		if (!condition) {
			fail("Assertion <" + name + "> failed: <" + message + ">");
		}
	}
}
