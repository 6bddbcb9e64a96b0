// Stand-in for Flurry's analytics agent (not served here): a no-op that records and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, boolean timed) {
	}

	public static void endTimedEvent(String eventId) {
	}
}
