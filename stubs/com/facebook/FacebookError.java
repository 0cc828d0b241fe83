/*
 * Plain stand-in for the Facebook SDK's error type.
 */
package com.facebook;

public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
