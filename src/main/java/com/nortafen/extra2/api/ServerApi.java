/*
 * Sends one JSON POST per call and reads the whole reply into a string, closing the connection in
 * finally on every path. Each failure, whether a timeout, a refused connection, a bad url or a
 * non-2xx status, ends as a null result, so callers test for null rather than catch exceptions.
 */
package com.nortafen.extra2.api;

import android.util.Log;

import com.nortafen.extra2.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks JSON over HTTP to the API server. Blocking, so callers run it off the UI thread.
 */
public class ServerApi {

	/**
	 * Posts postData (a JSON text; null posts an empty body) and returns the reply's body, or null
	 * on any failure or a status other than 2xx.
	 */
	public String callServer(String strUrl, String postData) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			// Fifteen seconds to connect and thirty to read; past either the call returns null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write((postData == null ? "" : postData).getBytes("UTF-8"));
			os.close();

			// Integer division groups statuses by hundreds: 204 gives 2 and passes, 404 gives 4
			// and fails.
			if (conn.getResponseCode() / 100 != 2)
				return null;

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Utils.CopyStream(is, bos);
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.d("DEALS", "callServer failed: " + strUrl + " " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
