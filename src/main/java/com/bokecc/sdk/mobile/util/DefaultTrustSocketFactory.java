/*
 * Supplies TLS sockets to the HTTP client from an SSLContext built with the platform's default key
 * and trust managers, not the superclass's. Layered sockets are checked against the host name with
 * whatever verifier is set on the factory.
 */
package com.bokecc.sdk.mobile.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

class DefaultTrustSocketFactory extends SSLSocketFactory {

    /**
     * Created after super(truststore) returns, and an unsupported algorithm surfaces as the
     * constructor's NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public DefaultTrustSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // null trust managers select the platform's default ones
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The verifier throws on a name mismatch, so a mismatched socket is never returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
