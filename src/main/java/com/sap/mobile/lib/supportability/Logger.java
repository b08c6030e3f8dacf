/*
 * Formats each message as "letter/tag: text" and drops it when its level is below the threshold.
 * Kept messages are appended to an in-memory buffer, and with Android output on the same text also
 * goes to the system log. Every public level method funnels into the one private log method, so
 * filtering and format are decided in one place.
 */
package com.sap.mobile.lib.supportability;

import android.util.Log;

/**
 * Collects the log of the library in memory ({@link #toString()} gives it) and, when
 * {@link #logToAndroid(boolean)} is on, also writes each kept message to android.util.Log.
 */
public class Logger implements ILogger {

	/**
	 * The step counter of end-to-end tracing, counted up for each traced request.
	 */
	public static int e2eStep = 0;

	private static final String PERFORMANCE = "P";

	/**
	 * Starts at DEBUG, so verbose messages from v are dropped until setLogLevel lowers the
	 * threshold to VERBOSE.
	 */
	private int logLevel = Log.DEBUG;

	private boolean logToAndroid = false;

	private final StringBuffer log = new StringBuffer();

	public Logger() {
	}

	public void logToAndroid(boolean enabled) {
		logToAndroid = enabled;
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	public void v(String tag, String message) {
		log(Log.VERBOSE, "V", tag, message, null);
	}

	@Override
	public void d(String tag, String message) {
		log(Log.DEBUG, "D", tag, message, null);
	}

	@Override
	public void d(String tag, String message, Throwable throwable) {
		log(Log.DEBUG, "D", tag, message, throwable);
	}

	@Override
	public void i(String tag, String message) {
		log(Log.INFO, "I", tag, message, null);
	}

	@Override
	public void i(String tag, String message, Throwable throwable) {
		log(Log.INFO, "I", tag, message, throwable);
	}

	@Override
	public void w(String tag, String message) {
		log(Log.WARN, "W", tag, message, null);
	}

	@Override
	public void w(String tag, String message, Throwable throwable) {
		log(Log.WARN, "W", tag, message, throwable);
	}

	@Override
	public void e(String tag, String message) {
		log(Log.ERROR, "E", tag, message, null);
	}

	@Override
	public void e(String tag, String message, Throwable throwable) {
		log(Log.ERROR, "E", tag, message, throwable);
	}

	/**
	 * Logs an error together with the location (e.g. the method) where it happened.
	 */
	public void e(String tag, String message, Throwable throwable, String location) {
		// The location is added in brackets before filtering, e.g. "save failed [commit]".
		log(Log.ERROR, "E", tag, message + " [" + location + "]", throwable);
	}

	@Override
	public void p(String tag, String message) {
		// ASSERT is the highest Android level, so a performance message passes any threshold not
		// above ASSERT and is marked "P" in the buffer.
		log(Log.ASSERT, PERFORMANCE, tag, message, null);
	}

	private void log(int level, String letter, String tag, String message, Throwable throwable) {
		// Example: with the default threshold DEBUG (3), an INFO (4) message is kept, while a
		// VERBOSE (2) one returns here without touching the buffer.
		if (level < logLevel) {
			return;
		}
		// A throwable is rendered by its toString, not its stack trace, e.g. "save:
		// java.io.IOException: full".
		String text = throwable == null ? message : message + ": " + throwable;
		log.append(letter).append('/').append(tag).append(": ").append(text).append('\n');
		if (logToAndroid) {
			// ASSERT is mapped to INFO for the system log, so performance lines appear there as
			// info.
			Log.println(level == Log.ASSERT ? Log.INFO : level, tag, text);
		}
	}

	/**
	 * @return the messages kept so far, one a line
	 */
	@Override
	public String toString() {
		return log.toString();
	}
}
