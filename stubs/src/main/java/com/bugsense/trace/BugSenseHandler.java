package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash reporting SDK, which no registry serves: it logs what the app
 * reports instead of sending it.
 */
public class BugSenseHandler {
	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName());
	}

	public static void sendException(Exception e) {
		Log.w(TAG, "exception reported", e);
	}

	public static void sendEvent(String event) {
		Log.i(TAG, "event: " + event);
	}
}
