/*
 * Builds a multipart/form-data body in memory. Each add call appends one part, framed by the
 * boundary, to a byte buffer; writeTo copies the buffer and then the closing delimiter to a
 * stream. The header from getContentType must be sent with the same instance, because the boundary
 * is made once per instance.
 */
package com.evvizo.tiku.until;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * multipart/form-data body built part by part.
 */
public class MultipartEntity {

    private final String boundary = "----TiKu" + System.currentTimeMillis();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    public void addStringPart(String key, String value) {
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n");
    }

    /**
     * The whole file is copied into the buffer now, so memory grows with file size and later
     * changes to the file are not sent.
     */
    public void addFilePart(String key, File file) throws IOException {
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            parts.write(buffer, 0, count);
        }
        in.close();
        write("\r\n");
    }

    /**
     * The buffer is not reset, so each call writes the full body again; with no parts added, only
     * the closing delimiter is written.
     */
    public void writeTo(OutputStream out) throws IOException {
        parts.writeTo(out);
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * All text, headers and string values alike, is written as UTF-8.
     */
    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        parts.write(bytes, 0, bytes.length);
    }
}
