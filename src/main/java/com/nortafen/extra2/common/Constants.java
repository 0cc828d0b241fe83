/*
 * Reads each setting from system properties at the time of the call, so setting a property affects
 * every later call.
 */
package com.nortafen.extra2.common;

/**
 * Settings of the app. The API host comes from the system property "deals.api.host" and debug
 * mode from "deals.debug", so a run can point the app at its own server.
 */
public class Constants {

	public static final String COUPON_MAIL_ADDRESS = "http://www.deals.example/coupons/print/?ids=";

	/**
	 * The base URL that the API paths such as "app/init" are appended to; it ends with "/".
	 */
	public static String getApiHost() {
		return System.getProperty("deals.api.host", "http://localhost:8080/");
	}

	public static boolean isDebug() {
		// Boolean.getBoolean gives true only for the text "true", in any case; unset or any other
		// text gives false.
		return Boolean.getBoolean("deals.debug");
	}
}
