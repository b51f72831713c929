package com.norlelor.ms.notification.util;

import android.util.Log;

/**
 * Static wrapper around android.util.Log. Only d and e use the configurable tag; i and w always
 * log under DEFAULT_TAG.
 */
public class Logger{
	private static final String DEFAULT_TAG = "TietoNotificationTag";
	private static String logTag = DEFAULT_TAG;
	
	/**
	 * Sets the log tag used by the Logger functions
	 * @param tag The new log tag
	 */
	public static void setLogTag(String tag) {
		logTag = tag;
	}
	
	/**
	 * Log in debug mode.
	 * @param log The log message
	 */
	public static void d(String log) {
		Log.d(logTag, log);
	}
	
	/**
	 * Log in error mode.
	 * @param log The log message
	 */
	public static void e(String log) {
		Log.e(logTag, log);
	}
	
	/**
	 * Log in error mode with an exception.
	 * @param log The log message
	 * @param tr The exception to log
	 */
	public static void e(String log, Throwable tr) {
		Log.e(logTag, log, tr);
	}
	
	/**
	 * Log in info mode.
	 * @param log The log message
	 */
	public static void i(String log) {
		Log.i(DEFAULT_TAG, log);
	}
	
	/**
	 * Log in warning mode.
	 * @param log The log message
	 */
	public static void w(String log) {
		Log.w(DEFAULT_TAG, log);
	}
	
	/**
	 * Log in warning mode with an exception.
	 * @param log The log message
	 */
	public static void w(String log, Throwable tr) {
		Log.w(DEFAULT_TAG, log, tr);
	}
}
