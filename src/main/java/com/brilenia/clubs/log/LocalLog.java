package com.brilenia.clubs.log;

import android.util.Log;

/**
 * Logger of a class, onto android.util.Log with the class simple name as tag.
 */
public class LocalLog {

	private final String tag;

	public LocalLog(Class<?> aClass) {
		this.tag = aClass.getSimpleName();
	}

	public boolean isDebugEnabled() {
		return Log.isLoggable(tag, Log.DEBUG);
	}

	public void debug(String message) {
		Log.d(tag, message);
	}

	public void warn(String message) {
		Log.w(tag, message);
	}

	public void warn(String message, Throwable t) {
		Log.w(tag, message, t);
	}

	public void error(String message) {
		Log.e(tag, message);
	}

	public void error(String message, Throwable t) {
		Log.e(tag, message, t);
	}
}
