// Stand-in for the CC-video SDK's local DRM server: an HTTP relay on 127.0.0.1 at a random port.
// GET /?url=<URL or file path> streams that URL or file back as it is (it cannot decrypt anything); GET / answers empty.
package com.bokecc.sdk.mobile.drm;

import com.bokecc.sdk.mobile.util.ConnectionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;

public class DRMServer {

    private ServerSocket server;

    public void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        startDaemon(new Runnable() {
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    startDaemon(new Runnable() {
                        public void run() {
                            serve(socket);
                        }
                    });
                }
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try {
            OutputStream out = socket.getOutputStream();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            String target = line == null ? "" : line.split(" ")[1];
            int start = target.indexOf("url=");
            if (start < 0) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            String source = URLDecoder.decode(target.substring(start + 4), "UTF-8");
            InputStream in;
            long length;
            String type = "application/octet-stream";
            try {
                if (source.startsWith("http")) {
                    HttpURLConnection conn = ConnectionUtil.openConnection(source, new URL(source));
                    in = conn.getInputStream();
                    length = conn.getContentLength();
                    if (conn.getContentType() != null)
                        type = conn.getContentType();
                } else {
                    in = new FileInputStream(source);
                    length = new File(source).length();
                }
            } catch (IOException e) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\n"
                    + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
