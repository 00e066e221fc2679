package com.drabeza.freezone.util.http;

import com.drabeza.freezone.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP calls to the ad server. The parameters go in the query of a GET, or in the form
 * body of a POST.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * @param attempts how many times the call is tried before it fails
     * @param isGet true for a GET, false for a POST of the parameters as a form
     * @return the body of the answer
     */
    public static String makeAnHttpCallToString(String url, int timeoutInMillis, int attempts, boolean isGet, PairParam... params) throws ConnectionException {
        ConnectionException lastError = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                return makeAnHttpCall(url, timeoutInMillis, isGet, params);
            } catch (ConnectionException e) {
                Log.warn(HttpHelper.class, "Attempt " + attempt + " of " + attempts + " failed: " + e);
                lastError = e;
            }
        }
        throw lastError;
    }

    private static String makeAnHttpCall(String url, int timeoutInMillis, boolean isGet, PairParam... params) throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            String query = buildQuery(params);
            String fullUrl = url;
            if (isGet && query.length() > 0) {
                fullUrl = url + (url.contains("?") ? "&" : "?") + query;
            }
            Log.debug(HttpHelper.class, (isGet ? "GET " : "POST ") + fullUrl);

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
                throw new ConnectionException("HTTP status " + status + " from " + url);
            }

            InputStream in = connection.getInputStream();
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ConnectionException("HTTP call to " + url + " failed: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String buildQuery(PairParam... params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (PairParam param : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.first, "UTF-8"));
                query.append('=');
                query.append(URLEncoder.encode(param.second == null ? "" : param.second, "UTF-8"));
            }
        }
        return query.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
