/*
 * Checks three helpers under Robolectric: the MD5 hex digest of a string and of a file's bytes,
 * the factories that open an HTTPS or plain HTTP connection by URL scheme or build an HTTP client,
 * and a static holder that hands back the object last set. The network part passes only if the
 * server behind VERSION answers 200 with a body containing "resultcode".
 */
package com.bokecc.sdk.mobile.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The CC-video utilities: MD5 helpers, the TLS connections (to the server replacement) and the shared holder. */
@RunWith(RobolectricTestRunner.class)
public class CcUtilsTest {
    private static final String VERSION = "https://api.exam-app.example/adr_version=hszgks";

    @Test
    public void md5OfTextAndOfFile() throws Exception {
        // Writes the three UTF-8 bytes of "abc", so the file digest must equal the string digest
        // and both assertions compare against the same hex text.
        File file = File.createTempFile("md5", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.digestFile(file));
        // A file that does not exist gives an empty string, not an exception.
        assertEquals("", Md5Utils.digestFile(new File(file.getPath() + ".gone")));
        file.delete();
    }

    @Test
    public void secureConnectionsReachTheServer() throws Exception {
        HttpURLConnection connection = SecureHttpClient.openConnection(VERSION, new URL(VERSION));
        assertTrue(connection instanceof HttpsURLConnection);
        assertEquals(200, connection.getResponseCode());
        // The "\\A" delimiter makes Scanner return the whole body as one token.
        assertTrue(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("resultcode"));
        connection.disconnect();
        String plain = "http://api.exam-app.example/adr_version=hszgks";
        // The same call with an http scheme must not give an HTTPS connection, so the connection
        // type follows the URL scheme.
        assertTrue(!(SecureHttpClient.openConnection(plain, new URL(plain)) instanceof HttpsURLConnection));

        HttpResponse response = SecureHttpClient.createHttpClient().execute(new HttpGet(VERSION));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertTrue(EntityUtils.toString(response.getEntity()).contains("resultcode"));

        SharedObject shared = new SharedObject();
        InstanceHolder.setInstance(shared);
        // Identity check: the holder returns the very object stored.
        assertSame(shared, InstanceHolder.getInstance());
    }
}
