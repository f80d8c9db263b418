// Stand-in for the Flurry analytics SDK: no analytics are sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
	public static void logEvent(String event) {
	}

	public static void logEvent(String event, Map<String, String> parameters) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
