// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), written for this project
// from the app's own calls. Nothing is sent anywhere: each call leaves one debug log line.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start: " + (context == null ? null : context.getClass().getSimpleName()));
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end: " + (context == null ? null : context.getClass().getSimpleName()));
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event: " + eventId);
	}
}
