package com.valretro.download.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * HTTP GETs for the downloaders that need the connection itself (a byte range, the total length,
 * a disconnect to break off a read): the plan's headers, redirects followed, and an error for any
 * status of 400 and above. Whole resources are fetched with DownloadUtil.download.
 */
public final class HttpStream {
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Opens a GET; rangeStart < 0 asks for the whole resource, rangeEnd < 0 for the rest of it.
     */
    public static HttpURLConnection open(String url, Map<String, String> headers, long rangeStart, long rangeEnd) throws IOException {
        String current = url;
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setInstanceFollowRedirects(false);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (rangeStart >= 0) {
                conn.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (rangeEnd >= 0 ? rangeEnd : ""));
            }
            int code = conn.getResponseCode();
            // Redirects between http and https are followed here too.
            if (code >= HttpURLConnection.HTTP_MULT_CHOICE && code < HttpURLConnection.HTTP_BAD_REQUEST && conn.getHeaderField("Location") != null && redirects < 10) {
                current = new URL(new URL(current), conn.getHeaderField("Location")).toString();
                conn.disconnect();
                continue;
            }
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " " + current);
            }
            return conn;
        }
    }

    /**
     * Copies until the end of the stream or until cancelled returns true, reporting each read's
     * byte count. Returns the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out, Consumer<Long> onBytes, BooleanSupplier cancelled) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int len;
        while (!cancelled.getAsBoolean() && (len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            total += len;
            if (onBytes != null) {
                onBytes.accept((long) len);
            }
        }
        return total;
    }

    /**
     * Drops conn if there is one, which also breaks off a read blocked on it.
     */
    public static void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Total length of the resource from Content-Range or Content-Length, or -1.
     */
    public static long totalLength(HttpURLConnection conn) {
        String contentRange = conn.getHeaderField("Content-Range");
        if (contentRange != null && contentRange.contains("/")) {
            try {
                return Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return conn.getContentLengthLong();
    }
}
