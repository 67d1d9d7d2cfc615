package com.drarerex.android.idchecker.util;

/**
 * Utility class for logging time.
 */
public class TimeLogger {
	private static final boolean ENABLE_LOGGING = false;
	
	/**
	 * Calls have no effect; the tag and message are discarded.
	 */
	public static void log(String tag, String message) {
	}
}
