/*
 * Stores the application context in a static field when the process starts, so code without a
 * Context can reach it.
 */
package com.nortafen.extra2.common;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for DealsManager.getInstance.
 */
public class DealsApp extends Application {

	private static Context _context = null;

	@Override
	public void onCreate() {
		super.onCreate();
		_context = getApplicationContext();
	}

	public static Context getAppContext() {
		// Null until onCreate has run.
		return _context;
	}
}
