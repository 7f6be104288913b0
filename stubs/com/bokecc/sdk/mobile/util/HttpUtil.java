// Stand-in for the CC-video SDK's HTTP helper, written from CachingMediaPlayer's calls.
// Signing: q = params sorted by name, URL-encoded, nulls skipped, then "&time=<ms>"; request url?q&hash=<lower-hex MD5(q + "&salt=" + apiKey)>.
package com.bokecc.sdk.mobile.util;

import android.util.Log;

import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.bokecc.sdk.mobile.exception.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class HttpUtil {

    public enum HttpLogLevel { GENERAL, DETAIL }

    public enum HttpMethod { GET }

    public static HttpLogLevel logLevel = HttpLogLevel.GENERAL;

    public static final String version = "1.0.0";

    // replies with the server's clock in ms as plain text
    private static final String TIME_URL = "https://p.bokecc.com/servlet/app/time";
    private static final int TIMEOUT = 10000;

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String createQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null)
                continue;
            if (sb.length() > 0)
                sb.append('&');
            sb.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
        }
        return sb.toString();
    }

    public static long getServerTime() throws DreamwinException {
        String body = request(TIME_URL, TIMEOUT, null, HttpMethod.GET);
        if (body != null) {
            try {
                return Long.parseLong(body.trim());
            } catch (NumberFormatException e) {
            }
        }
        throw new DreamwinException(ErrorCode.NETWORK_ERROR, "Server time fail.");
    }

    public static String getSignedResponse(String url, Map<String, String> params, String apiKey, long time) {
        String query = createQueryString(new TreeMap<String, String>(params)) + "&time=" + time;
        String hash = Md5Utils.md5(query + "&salt=" + apiKey);
        return request(url + "?" + query + "&hash=" + hash, TIMEOUT, null, HttpMethod.GET);
    }

    // reports are sent from the main thread, so they go out on their own thread
    public static void sendGet(final String url) {
        new Thread(new Runnable() {
            public void run() {
                request(url, TIMEOUT, null, HttpMethod.GET);
            }
        }).start();
    }

    /**
     * Returns the body, or null on any failure or an HTTP status of 400 and above. Params, if any,
     * are appended as the query.
     */
    public static String request(String url, int timeout, Map<String, String> params, HttpMethod method) {
        HttpURLConnection conn = null;
        try {
            if (params != null)
                url = url + (url.contains("?") ? "&" : "?") + createQueryString(params);
            if (logLevel == HttpLogLevel.DETAIL)
                Log.i("HttpUtil", method + " " + url);
            conn = ConnectionUtil.openConnection(url, new URL(url));
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method.name());
            if (conn.getResponseCode() >= 400)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e("HttpUtil", url + " " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
