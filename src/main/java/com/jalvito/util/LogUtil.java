/*
 * Sends app log messages to the Android log under one shared tag, dropping any message whose
 * priority is below LOG_LEVEL, and can also show a message as a long toast.
 */
package com.jalvito.util;

import android.util.Log;
import android.widget.Toast;

import com.jalvito.App;

public class LogUtil {

	public static final String LOG_TAG = "Starpin-DEV";

	// {VERBOSE=2, DEBUG=3, INFO=4, WARN=5, ERROR=6, ASSERT=7}
	private static int LOG_LEVEL = Log.DEBUG;

	public static void logD(String message) {
		// Each method compares LOG_LEVEL with its own priority; at the DEBUG setting every level
		// passes, while raising it to WARN would silence logD and logI.
		if (LOG_LEVEL <= Log.DEBUG) {
			Log.d(LOG_TAG, message);
		}
	}

	public static void logD(String message, Throwable tr) {
		if (LOG_LEVEL <= Log.DEBUG) {
			Log.d(LOG_TAG, message, tr);
		}
	}

	public static void logE(String message) {
		if (LOG_LEVEL <= Log.ERROR) {
			Log.e(LOG_TAG, message);
		}
	}

	public static void logE(String message, Throwable tr) {
		if (LOG_LEVEL <= Log.ERROR) {
			Log.e(LOG_TAG, message, tr);
		}
	}

	public static void logI(String message) {
		if (LOG_LEVEL <= Log.INFO) {
			Log.i(LOG_TAG, message);
		}
	}

	public static void logI(String message, Throwable tr) {
		if (LOG_LEVEL <= Log.INFO) {
			Log.i(LOG_TAG, message, tr);
		}
	}

	public static void logW(String message) {
		if (LOG_LEVEL <= Log.WARN) {
			Log.w(LOG_TAG, message);
		}
	}

	public static void logW(String message, Throwable tr) {
		if (LOG_LEVEL <= Log.WARN) {
			Log.w(LOG_TAG, message, tr);
		}
	}

	public static void logToast(String message) {
        // Uses the application context, so no Activity is needed, but Toast.makeText must still
        // run on a thread with a Looper, normally the main thread.
        Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();
    }

}
