/*
 * Defines the logging calls shared by Logger and its callers. Each level from debug to error has a
 * plain and a throwable-carrying variant, alongside one performance call and the threshold getter.
 */
package com.sap.mobile.lib.supportability;

/**
 * Logs messages of the library. The levels are those of android.util.Log (2 verbose, 3 debug,
 * 4 info, 5 warn, 6 error): a message is kept when its level is at least the log level, so a
 * smaller log level is more verbose. Performance messages ({@link #p}) are always kept.
 */
public interface ILogger {

	void d(String tag, String message);

	void d(String tag, String message, Throwable throwable);

	void i(String tag, String message);

	void i(String tag, String message, Throwable throwable);

	void w(String tag, String message);

	void w(String tag, String message, Throwable throwable);

	void e(String tag, String message);

	void e(String tag, String message, Throwable throwable);

	void p(String tag, String message);

	int getLogLevel();
}
