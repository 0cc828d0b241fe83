/*
 * Wraps one private SharedPreferences file with typed save and restore calls, each taking the
 * Context to reach it.
 */
package com.nortafen.extra2.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between launches in the app's shared preferences. An unset string reads as "" and
 * an unset long as -1.
 */
public class SessionStore {

	private static final String PREFS_NAME = "deals_session";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void save(Context context, String key, String value) {
		// commit writes synchronously, so a value saved here is stored before save returns and a
		// restore right after sees it.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void save(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static String restoreString(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static long restoreLong(Context context, String key) {
		// A stored -1 and a missing key cannot be told apart.
		return getPrefs(context).getLong(key, -1);
	}
}
