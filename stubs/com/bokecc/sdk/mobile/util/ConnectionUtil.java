// Stand-in for the CC-video SDK's connection helper; hands on to SecureHttpClient beside it.
package com.bokecc.sdk.mobile.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtil {

    public static void init() {
        SecureHttpClient.initSslContext();
    }

    public static HttpURLConnection openConnection(String url, URL host) throws IOException {
        return SecureHttpClient.openConnection(url, host);
    }
}
