package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Plain HTTP(S) fetches. download blocks (call it off the main thread); the fetch* calls run on a
 * background thread and call back there.
 */
public final class DownloadUtil {

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 10;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Opens url with the headers and follows redirects, also between http and https; the
     * connection is connected and its status is 2xx.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        String current = url;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                current = new URL(new URL(current), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + current);
            }
            return connection;
        }
        throw new IOException("too many redirects for " + url);
    }

    /**
     * Saves the body of url to savePath (overwriting it). onBytes, if given, gets the size of
     * each chunk written.
     *
     * @return the final URL after redirects
     */
    public static String download(String url, Map<String, String> headers, String savePath, Consumer<Long> onBytes) throws IOException {
        HttpURLConnection connection = open(url, headers);
        try {
            File file = new File(savePath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, false)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    if (onBytes != null) {
                        onBytes.accept((long) n);
                    }
                }
            }
            return connection.getURL().toString();
        } finally {
            connection.disconnect();
        }
    }

    public static String downloadFile(String url, Map<String, String> headers, String savePath, Consumer<Long> onBytes) throws IOException {
        return download(url, headers, savePath, onBytes);
    }

    /**
     * Calls back with the response headers (name to value); an empty map on failure.
     */
    public static void fetchHeaders(String url, Map<String, String> headers, Consumer<Map<String, String>> callback) {
        EXECUTOR.execute(() -> {
            Map<String, String> result = new HashMap<>();
            try {
                HttpURLConnection connection = open(url, headers);
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    // the status line has no name
                    if (field.getKey() != null && !field.getValue().isEmpty()) {
                        result.put(field.getKey(), field.getValue().get(0));
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.accept(result);
        });
    }

    /**
     * Calls back with the length of url's body, or -1 when it fails or is unknown.
     */
    public static void fetchContentLength(String url, Map<String, String> headers, Consumer<Long> callback) {
        EXECUTOR.execute(() -> {
            long length = -1;
            try {
                HttpURLConnection connection = open(url, headers);
                length = connection.getContentLengthLong();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.accept(length);
        });
    }
}
