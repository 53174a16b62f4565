/*
 * Writes each message to Android logcat at the caller's level, fixed tag.
 */
package com.torrazo.logging;

import android.util.Log;

public class LogcatLogger implements Logger {

	@Override
	public void write(int logLevel, String message) {
		Log.println(logLevel, "MAGIC", message);
	}
}
