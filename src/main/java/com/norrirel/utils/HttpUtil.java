/*
 * Fetches a URL's body as UTF-8 text with a blocking GET and turns every failure into "".
 */
package com.norrirel.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /** The body of a GET to url (with params as its query when given), or "" when it fails. */
    public static String get(String url, String params) {
        HttpURLConnection conn = null;
        try {
            if (params != null && !params.isEmpty()) {
                // params are appended as given, with no encoding, so the caller must pass an
                // already encoded query such as "a=1&b=2".
                url = url + "?" + params;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 gives "", so a caller cannot tell an error response from
            // an empty body or a network failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
