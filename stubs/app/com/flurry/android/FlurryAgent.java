/*
 * Stand-in for Flurry's analytics agent, which no package registry serves: the calls the app
 * makes, each only written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String _TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(_TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(_TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.i(_TAG, "event: " + eventId);
	}
}
