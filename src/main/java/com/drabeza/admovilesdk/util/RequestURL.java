package com.drabeza.admovilesdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the ad server. Each answers the body of the response as text.
 */
public class RequestURL {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * HTTP GET
	 * 
	 * @param url
	 *            full URL with its parameters
	 * @return response body
	 */
	public static String doHttpGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("GET");
			return read(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * HTTP POST
	 * 
	 * @param url
	 *            URL
	 * @param body
	 *            request body
	 * @param contentType
	 *            content type of the body
	 * @return response body
	 */
	public static String doHttpPost(String url, String body, String contentType)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return read(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static String read(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream()
				: connection.getInputStream();
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
