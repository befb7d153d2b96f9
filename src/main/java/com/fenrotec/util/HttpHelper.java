package com.fenrotec.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

	/**
	 * Posts the JSON text and returns the reply text, or null when the request fails or the
	 * server does not answer 200.
	 */
	public static String post(String url, String body) {
		try {
			byte[] reply = request(url, body);
			return reply == null ? null : new String(reply, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** GETs the url when body is null, else POSTs it; the reply, or null on failure or a status other than 200. */
	static byte[] request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Each timeout is 10 s, so a stalled server fails the call instead of holding the
			// caller's thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any status other than 200, other 2xx codes included, gives null without reading a
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, failures included.
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to the end, then closes the stream, which the caller must not use afterwards.
	 */
	static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}
}
