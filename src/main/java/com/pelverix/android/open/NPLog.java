/*
 * Logger with one instance per process. initialize builds the instance from a shared-preferences
 * flag, and until then the static i/d/w/v/e calls do nothing. Once the instance exists, each
 * message goes to Android Log only when logging is enabled, but it is always stamped with a UTC
 * time and level and added to an in-memory history. getLogHistoryOrNull returns that history as
 * newline-joined text. Messages longer than 4096 chars are cut into 4096-char chunks before they
 * reach Log. enableLoggingOnDevice changes the flag and stores it, so a later initialize reads the
 * new value.
 */
package com.pelverix.android.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final public class NPLog {

	/**
	 * When an add brings the history to 1000 entries, the oldest 200 (MAX_LOG_SIZE / 5) are
	 * dropped, leaving 800, so it never holds more than 999 after an add.
	 */
	final static private int MAX_LOG_SIZE = 1000;

	enum LogLevel {
		INFO, DEBUG, WARNING, VERBOSE, ERROR
	}

	private static NPLog instance = null;
	private boolean shouldLog = false;
	/**
	 * Created lazily on the first add. Null means nothing has been recorded yet, and
	 * getLogHistoryOrNull then returns null.
	 */
	private volatile ArrayList<String> logHistory = null;

	public static void initialize(Context context) {

		// Later calls are ignored, so the first context and its stored flag win.
		if (instance != null) {
			return;
		}

		instance = new NPLog(context);
	}

	public static NPLog getInstance() {
		return instance;
	}

	final public String getLogHistoryOrNull() {

		if (logHistory == null) {
			return null;
		}

		List<String> logs;

		// Copies the list under its lock so that string building does not block loggers. The d()
		// call takes the same lock again (Java locks are reentrant), so its own entry appears in
		// the copy.
		synchronized (logHistory) {
			d("getLogHistoryOrNull(), log size - " + logHistory.size());
			logs = new ArrayList<String>(logHistory);
		}

		StringBuilder builder = new StringBuilder(logs.size());

		for (String log : logs) {

			builder.append(log);
			builder.append("\n");
		}

		logs.clear();

		return builder.toString();
	}

	private NPLog(Context context) {

		// Reads the flag that setLoggingEnabled writes, defaulting to off.
		SharedPreferences preferences = context.getSharedPreferences(
				"NPPrefrences", Context.MODE_PRIVATE);
		boolean shouldEnableLog = preferences.getBoolean(
				"npShouldLog", false);

		setLoggingEnabled(context, shouldEnableLog);
	}

	private void setLoggingEnabled(final Context context, final boolean enabled) {

		this.shouldLog = enabled;

		final Context contextCopy = context;
		if (contextCopy != null) {
			// apply() writes the preference asynchronously.
			contextCopy
					.getSharedPreferences("NPPrefrences",
							Context.MODE_PRIVATE).edit()
					.putBoolean("npShouldLog", enabled).apply();
		}
	}

	private void addToHistory(LogLevel level, String message) {

		if (logHistory == null) {
			// Double-checked creation, so concurrent first adds do not create two lists.
			synchronized (this) {
				if (logHistory == null) {
					logHistory = new ArrayList<String>(MAX_LOG_SIZE);
				}
			}
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("[");

		// A new SimpleDateFormat is made for each message because that class is not thread-safe.
		// Entries look like "[<UTC time> - WARNING] msg".
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		stringBuilder.append(sdf.format(new Date()));
		stringBuilder.append(" - ");
		stringBuilder.append(level.name());
		stringBuilder.append("] ");
		stringBuilder.append(message);
		final String messageWithDateAndLevel = stringBuilder.toString();

		synchronized (logHistory) {

			logHistory.add(messageWithDateAndLevel);

			if (logHistory.size() >= MAX_LOG_SIZE) {
				logHistory.subList(0, MAX_LOG_SIZE / 5).clear();
			}
		}
	}

	private static List<String> splitMessage(String msg) {

		NPAssert.isStringNotEmpty(msg, "Can't split empty String");
		// Callers reach this only with lengths over 4096, so the check holds.
		NPAssert.isTrue(msg.length() >= 4096,
				"Can't split String with length " + msg.length()
						+ " to more than one string of size "
						+ 4096);

		List<String> splittedLogArray = new ArrayList<String>();

		// For example, length 9000 gives the chunks 0–4096, 4096–8192 and 8192–9000: three parts,
		// the last with 808 chars.
		for (int i = 0; i * 4096 < msg.length(); i++) {

			int start = i * 4096;
			int end = (i + 1) * 4096;

			if (end > msg.length()) {
				end = msg.length();
			}

			String loggedPart = (msg.substring(start, end));
			splittedLogArray.add(loggedPart);
		}

		return splittedLogArray;
	}

	private void logError(final String message) {

		if (this.shouldLog) {
			if (message.length() > 4096) {
				final List<String> parts = splitMessage(message);
				for (String part : parts) {
					Log.e("Nextpeer", part);
				}
			} else {
				Log.e("Nextpeer", message);
			}
		}

		// Recorded in the history even when console output is off.
		addToHistory(LogLevel.ERROR, message);
	}

	public static void enableLoggingOnDevice(final Context context,
			final boolean enabled) {

		if (instance != null) {
			instance.setLoggingEnabled(context, enabled);
		}
	}

	public static void i(final String message) {

		if (instance != null) {
			if (instance.shouldLog) {
				if (message.length() > 4096) {
					final List<String> parts = splitMessage(message);
					for (String part : parts) {
						Log.i("Nextpeer", part);
					}
				} else {
					Log.i("Nextpeer", message);
				}
			}

			instance.addToHistory(LogLevel.INFO, message);
		}
	}

	public static void e(final String message) {

		if (instance != null) {
			instance.logError(message);
		}
	}

	public static void w(final String message) {

		if (instance != null) {
			if (instance.shouldLog) {
				if (message.length() > 4096) {
					final List<String> parts = splitMessage(message);
					for (String part : parts) {
						Log.w("Nextpeer", part);
					}
				} else {
					Log.w("Nextpeer", message);
				}
			}

			instance.addToHistory(LogLevel.WARNING, message);
		}
	}

	public static void d(final String message) {

		if (instance != null) {
			if (instance.shouldLog) {
				if (message.length() > 4096) {
					final List<String> parts = splitMessage(message);
					for (String part : parts) {
						Log.d("Nextpeer", part);
					}
				} else {
					Log.d("Nextpeer", message);
				}
			}

			instance.addToHistory(LogLevel.DEBUG, message);
		}
	}

	public static void v(final String message) {

		if (instance != null) {
			if (instance.shouldLog) {
				if (message.length() > 4096) {
					final List<String> parts = splitMessage(message);
					for (String part : parts) {
						Log.v("Nextpeer", part);
					}
				} else {
					Log.v("Nextpeer", message);
				}
			}

			instance.addToHistory(LogLevel.VERBOSE, message);
		}
	}

	/**
	 * Unlike e(), this still writes to Log before initialize. After initialize it follows the
	 * shouldLog flag.
	 */
	public static void sendErrorToConsoleInAnyCase(final String message) {

		if (instance != null) {
			instance.logError(message);
		} else {
			Log.e("Nextpeer", message);
		}
	}
}
