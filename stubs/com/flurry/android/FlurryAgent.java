/*
 * Plain stand-in for the Flurry analytics agent: sessions are only logged.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	/**
	 * The apiKey is ignored here, whereas the real agent reports the session under that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d("FlurryAgent", "session start");
	}

	public static void onEndSession(Context context) {
		Log.d("FlurryAgent", "session end");
	}
}
