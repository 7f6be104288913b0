/*
 * Stands in for the app's server (api.exam-app.example, www.exam-app.example) and the CC-video hosts
 * (*.bokecc.com): one HTTPS server on 127.0.0.1:443, reached through stubs/hosts and trusted through
 * target/stub-server.jks. Data come from stubs/data/data.json, files from stubs/data/files/,
 * uploads go to target/stub-uploads/. Paths are relative to the working directory (the project).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String FILES = "stubs/data/files";
    static final String UPLOADS = "target/stub-uploads";
    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpsServer server;

    /** One request: form, query and multipart text fields in p, uploaded files in files. */
    static class Req {
        HttpExchange ex;
        String host, path;
        Map<String, String> p = new HashMap<>();
        Map<String, Upload> files = new LinkedHashMap<>();
    }

    static class Upload {
        String filename;
        byte[] data;
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/stub-server.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        AppApi.load();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("stub server listening on https://127.0.0.1:443");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            if (r.host.endsWith("bokecc.com")) {
                CcVideo.handle(r);
            } else if (r.path.startsWith("/app=hszgks.")) {
                AppApi.handle(r, r.path.substring(12));
            } else if (r.path.equals("/adr_version=hszgks")) {
                json(ex, AppApi.version());
            } else if (r.path.startsWith("/files/")) {
                file(ex, new File(FILES, r.path.substring(7)));
            } else if (r.path.startsWith("/uploads/")) {
                file(ex, new File(UPLOADS, r.path.substring(9)));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        r.path = ex.getRequestURI().getPath();
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, attr(type, "boundary"), r);
        } else {
            form(new String(body, StandardCharsets.ISO_8859_1), r.p);
        }
        return r;
    }

    /** Form body or query "k=v&k2=v2&" (UTF-8, URL-encoded). */
    private static void form(String s, Map<String, String> p) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
            String filename = attr(headers, "filename");
            if (filename == null) {
                r.p.put(attr(headers, "name"), new String(content, StandardCharsets.UTF_8));
            } else {
                Upload u = new Upload();
                u.filename = filename;
                u.data = content;
                r.files.put(attr(headers, "name"), u);
            }
            pos = next;
        }
    }

    private static String attr(String header, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"?([^\";]*)").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Stores an upload under target/stub-uploads and gives its URL. */
    static String store(Upload u) throws IOException {
        File dir = new File(UPLOADS);
        dir.mkdirs();
        String name = System.nanoTime() + "_" + new File(u.filename).getName().replaceAll("[^\\w.-]", "_");
        Files.write(new File(dir, name).toPath(), u.data);
        return "https://www.exam-app.example/uploads/" + name;
    }

    /** Prints a log line and appends it to target/stub-server.log, where a tester reads the SMS codes. */
    static void log(String line) {
        System.out.println(line);
        try {
            Files.write(Paths.get("target/stub-server.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a file; HEAD gives its length only, "Range: bytes=N-" the rest from N. */
    static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String n = f.getName();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        byte[] data = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        // Only the open-ended form "bytes=N-" is honoured; any other Range value, such as
        // "bytes=N-M", a suffix "bytes=-N" or several ranges, gets the whole file with 200,
        // whereas HTTP servers may also answer those with 206 and only the requested bytes.
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            data = Arrays.copyOfRange(data, from, data.length);
            code = 206;
        }
        send(ex, code, type, data);
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
