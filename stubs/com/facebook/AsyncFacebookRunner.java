/*
 * Plain stand-in for the Facebook SDK's request runner: no network. A request runs on its own
 * thread, is kept in posts, and is answered with the new post's id.
 */
package com.facebook;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

	/**
	 * This stub ignores httpMethod and reaches no network, whereas the SDK runner sends the Graph
	 * request and returns the server's reply.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				posts.add(parameters);
				listener.onComplete("{\"id\":\"" + graphPath + "_" + posts.size() + "\"}", state);
			}
		}.start();
	}
}
