/*
 * Base for tests that drive the app against a local ApiServer. Before each test it starts the
 * server, points the API host property at it and clears DealsManager's _instance by reflection, so
 * the next getInstance builds a new manager; after the test the server stops. waitUntil lets
 * subclasses wait for background work whose results arrive on the main looper.
 */
package com.nortafen.extra2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import apiserver.ApiServer;

import com.nortafen.extra2.common.DealsManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the API replacement with fresh state for each test and points the app at it; the
 * DealsManager singleton starts anew with each test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		// Constants.getApiHost reads this property on each call, so every request in the test goes
		// to this server.
		System.setProperty("deals.api.host", server.getBaseUrl());
		Field instance = DealsManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		// The field is static, so the target object is null; clearing it means no cached data
		// carries over from an earlier test.
		instance.set(null, null);
		// Location is off unless a test turns a provider on.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, as the host does, until the condition holds; fails after 10 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs main-looper tasks due in the next 20 ms, such as results posted by background
			// threads; the sleep then gives those threads real time to post more.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			// Checked after the condition, so a condition that turns true at the last round still
			// passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
