/*
 * Plain stand-in for the signed-in Facebook session: holds the request runner the screens post
 * with.
 */
package com.facebook;

public class FacebookSession {

	public static AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner();
}
