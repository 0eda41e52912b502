// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): sends nothing, keeps counts and logs through android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static int openSessions;
	private static int pageViews;

	private FlurryAgent() {
	}

	/**
	 * The API key is ignored and nothing leaves the device, unlike Flurry's SDK, which reports
	 * sessions to its servers.
	 */
	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
		Log.d(TAG, "session start " + context.getClass().getSimpleName() + " (" + openSessions + " open)");
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
		Log.d(TAG, "session end " + context.getClass().getSimpleName() + " (" + openSessions + " open)");
	}

	public static synchronized void onPageView() {
		pageViews++;
		Log.d(TAG, "page view " + pageViews);
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event " + eventId);
	}
}
