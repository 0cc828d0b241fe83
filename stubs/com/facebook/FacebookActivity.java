/*
 * Plain stand-in for the Facebook sign-in screen: sign-in can't be had here, so it finishes at
 * once with RESULT_OK, as a signed-in session.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
