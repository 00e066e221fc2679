/*
 * Makes one HTTP request per call with HttpURLConnection, using the same timeout for connecting
 * and for reading, with no retry. makeAnHttpCall buffers the whole answer in memory and returns it
 * with its content type. makeAnHttpCallToString decodes that buffer with the charset named in the
 * content type, or UTF-8 when none is named. buildQuery form-encodes the parameters for both GET
 * and POST.
 */
package net.miridor.miridorCheckin.io.server;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * HTTP calls to the server. The parameters go in the query of a GET, or in the form body of a
 * POST; addVersion adds the app's version code and name to them.
 */
public final class HttpHelper {

	private HttpHelper() {
	}

	/**
	 * @param isGet true for a GET, false for a POST of the parameters as a form
	 * @param addVersion adds app_version_code and app_version_name to the parameters
	 * @param params null ones are skipped
	 */
	public static String makeAnHttpCallToString(final String url, final int timeoutInMillis, final boolean isGet, final boolean addVersion, final PairParam... params) throws ConnectionException {

		Pair<ByteArrayInputStream, String> result = makeAnHttpCall(url, timeoutInMillis, isGet, addVersion, params);

		String charset = "UTF-8";

		if (result.second != null && result.second.toLowerCase().contains("charset=")) {
			// Takes everything after "charset=": for "text/html; charset=ISO-8859-1" the offset is
			// indexOf + 8 and the result is "ISO-8859-1".
			charset = result.second.substring(result.second.toLowerCase().indexOf("charset=") + 8).trim();
		}

		try {
			// An unknown charset name raises UnsupportedEncodingException, which is an
			// IOException, so it also ends as a ConnectionException.
			return new String(readAll(result.first), charset);
		} catch (IOException e) {
			throw new ConnectionException("Cannot read the answer of " + url, e);
		}

	}

	/**
	 * @return the body of the answer and its content type
	 */
	public static Pair<ByteArrayInputStream, String> makeAnHttpCall(final String url, final int timeoutInMillis, final boolean isGet, final boolean addVersion, final PairParam... params) throws ConnectionException {

		HttpURLConnection connection = null;

		try {

			String query = buildQuery(addVersion, params);

			String fullUrl = url;

			if (isGet && query.length() > 0) {
				fullUrl = url + (url.contains("?") ? "&" : "?") + query;
			}

			LogZg.debug(HttpHelper.class, "[HTTP] " + (isGet ? "GET " : "POST ") + fullUrl);

			connection = (HttpURLConnection) new URL(fullUrl).openConnection();
			connection.setConnectTimeout(timeoutInMillis);
			connection.setReadTimeout(timeoutInMillis);
			connection.setUseCaches(false);

			if (isGet) {

				connection.setRequestMethod("GET");

			} else {

				byte[] body = query.getBytes("UTF-8");

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);

				OutputStream out = connection.getOutputStream();

				try {
					out.write(body);
				} finally {
					out.close();
				}

			}

			int status = connection.getResponseCode();

			if (status < 200 || status >= 300) {
				// ConnectionException is not an IOException, so it passes the catch below
				// unchanged while the finally still disconnects.
				throw new ConnectionException("HTTP status " + status + " from " + url);
			}

			InputStream in = connection.getInputStream();

			try {
				// The body is read fully before the stream closes, so the returned stream stays
				// readable after the connection is gone.
				return new Pair<ByteArrayInputStream, String>(new ByteArrayInputStream(readAll(in)), connection.getContentType());
			} finally {
				in.close();
			}

		} catch (IOException e) {

			// Every I/O failure, including an unknown host or a timeout, leaves as a
			// ConnectionException with the cause attached.
			throw new ConnectionException("HTTP call to " + url + " failed: " + e, e);

		} finally {

			if (connection != null) {
				connection.disconnect();
			}

		}

	}

	private static String buildQuery(final boolean addVersion, final PairParam... params) throws UnsupportedEncodingException {

		List<PairParam> all = new ArrayList<PairParam>();

		// Both a null array and null entries are accepted and skipped.
		if (params != null) {
			for (PairParam param : params) {
				if (param != null) {
					all.add(param);
				}
			}
		}

		// The version pair is added after the caller's parameters, so it always ends the query.
		if (addVersion) {
			Pair<String, String> version = ZonaGratis.getApkVersion();
			all.add(new PairParam("app_version_code", version.first));
			all.add(new PairParam("app_version_name", version.second));
		}

		StringBuilder query = new StringBuilder();

		for (PairParam param : all) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param.first, "UTF-8"));
			query.append('=');
			query.append(URLEncoder.encode(param.second == null ? "" : param.second, "UTF-8"));
		}

		return query.toString();

	}

	private static byte[] readAll(final InputStream in) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buffer = new byte[8192];

		// read returns -1 at the end of the stream, which stops the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}

		return out.toByteArray();

	}

}
