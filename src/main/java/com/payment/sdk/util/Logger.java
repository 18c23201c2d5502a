/*
 * Passes debug, warning and error messages with their tag straight to Android's Log, adding
 * nothing.
 */
package com.payment.sdk.util;

import android.util.Log;

public final class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
