package app.util;

import com.valretro.download.core.HttpStream;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Plain HTTP(S) fetches through HttpStream. download blocks (call it off the main thread); the
 * fetch* calls run on a background thread and call back there.
 */
public final class DownloadUtil {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Saves the body of url to savePath (overwriting it). onBytes, if given, gets the size of
     * each chunk written.
     *
     * @return the final URL after redirects
     */
    public static String download(String url, Map<String, String> headers, String savePath, Consumer<Long> onBytes) throws IOException {
        HttpURLConnection connection = HttpStream.open(url, headers, -1, -1);
        try (InputStream in = connection.getInputStream(); OutputStream out = FileUtils.openOutputStream(new File(savePath))) {
            HttpStream.copy(in, out, onBytes, () -> false);
            return connection.getURL().toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Calls back with the response headers (name to value); an empty map on failure.
     */
    public static void fetchHeaders(String url, Map<String, String> headers, Consumer<Map<String, String>> callback) {
        EXECUTOR.execute(() -> {
            Map<String, String> result = new HashMap<>();
            try {
                HttpURLConnection connection = HttpStream.open(url, headers, -1, -1);
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    // the status line has no name
                    if (field.getKey() != null) {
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
                HttpURLConnection connection = HttpStream.open(url, headers, -1, -1);
                length = connection.getContentLengthLong();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.accept(length);
        });
    }
}
