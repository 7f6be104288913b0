/*
 * Provides two ways to reach HTTP servers. One gives HttpURLConnection objects, and HTTPS
 * connections are checked by the platform's default hostname verifier. The other gives an
 * HttpClient whose https scheme uses DefaultTrustSocketFactory with strict hostname checking.
 * Before each connection is opened, initSslContext replaces the process-wide default
 * HttpsURLConnection socket factory with a fresh TLS context.
 */
package com.bokecc.sdk.mobile.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class SecureHttpClient extends DefaultHttpClient {

    // Installs a TLS context that checks certificates with the platform's trust managers
    public static void initSslContext() {
        final SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            // This is a static default, so it also applies to later HttpsURLConnection instances
            // elsewhere in the process. On failure the stack trace is printed and the previous
            // default stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static HttpURLConnection openConnection(String url, URL host) throws IOException {
        HttpURLConnection conn;

        initSslContext();
        // The scheme is read from the url string, not from host, so both must name the same
        // protocol for the cast to hold.
        if (url.startsWith("https")) {
            HttpsURLConnection https = (HttpsURLConnection) host.openConnection();
            https.setHostnameVerifier(hostnameVerifier);
            conn = https;
        } else {
            conn = (HttpURLConnection) host.openConnection();
        }

        return conn;
    }

    static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public static HttpClient createHttpClient() {
        DefaultHttpClient ret = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null stream creates an empty, initialized key store.
            trustStore.load(null, null);

            SSLSocketFactory sf = new DefaultTrustSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            BasicHttpParams params = new BasicHttpParams();

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager conManager = new ThreadSafeClientConnManager(params, schReg);

            ret = new DefaultHttpClient(conManager, params);
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure falls back to a stock DefaultHttpClient, so callers always get a
            // client, but then it lacks the custom https scheme.
            ret = new DefaultHttpClient();
        }

        return ret;
    }
}
