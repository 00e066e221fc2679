/*
 * Sends one request per attempt with HttpURLConnection and returns the body as UTF-8 text,
 * retrying on any IOException up to the given count. Parameters are form-encoded once by encode
 * and reused by every attempt: in the URL for a GET, in a fixed-length body for a POST.
 */
package net.miridor.miridorCheckin.io.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.miridor.miridorCheckin.LogWifiPass;

/**
 * Plain HTTP calls over HttpURLConnection. Parameters go in the query of a GET and as a form body
 * of a POST.
 */
public final class HttpHelper {

	private static final String CHARSET = "UTF-8";

	private HttpHelper() {
	}

	/**
	 * @return the body of the first attempt answered with a 2xx status
	 * @throws ConnectionException when all maxAttempts attempts fail
	 */
	public static String makeAnHttpCallToString(String url, HttpMethod method, int connTimeoutMs, int socketTimeoutMs, int maxAttempts, PairParam... params)
			throws ConnectionException {
		String encodedParams = encode(params);
		IOException lastError = null;
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			try {
				return call(url, method, connTimeoutMs, socketTimeoutMs, encodedParams);
			} catch (IOException e) {
				lastError = e;
				LogWifiPass.debug(HttpHelper.class, String.format("Attempt %d of %d to %s failed: %s", attempt, maxAttempts, url, e.toString()));
			}
		}
		// Reached only when every attempt failed; with maxAttempts 0 or less no attempt is made
		// and the cause is null.
		throw new ConnectionException(String.format("No answer from %s after %d attempts", url, maxAttempts), lastError);
	}

	private static String call(String url, HttpMethod method, int connTimeoutMs, int socketTimeoutMs, String encodedParams) throws IOException {
		boolean post = method == HttpMethod.POST;
		String fullUrl = url;
		if (!post && encodedParams.length() > 0) {
			fullUrl = url + (url.contains("?") ? "&" : "?") + encodedParams;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
		try {
			connection.setConnectTimeout(connTimeoutMs);
			connection.setReadTimeout(socketTimeoutMs);
			connection.setUseCaches(false);
			connection.setRequestMethod(method.name());
			if (post) {
				byte[] body = encodedParams.getBytes(CHARSET);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				// The body length is known, so the request is sent with a Content-Length instead
				// of in chunks.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			// A non-2xx status is turned into an IOException, so the caller counts it as a failed
			// attempt and tries again.
			if (status < 200 || status > 299) {
				throw new IOException(String.format("HTTP status %d from %s", status, url));
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					result.write(buffer, 0, n);
				}
				return result.toString(CHARSET);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(PairParam... params) {
		StringBuilder encoded = new StringBuilder();
		try {
			for (PairParam param : params) {
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				// A null value becomes an empty one, so ("k", null) encodes as "k="; URLEncoder
				// turns spaces into +.
				encoded.append(URLEncoder.encode(param.first, CHARSET)).append('=').append(URLEncoder.encode(param.second == null ? "" : param.second, CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return encoded.toString();
	}
}
