/*
 * Downloads one remote stream to a file by byte ranges. It first asks for bytes 0-0 to learn the
 * total length. It then fetches each missing chunk into a temporary file, renames it into place,
 * and finally concatenates the chunks in index order and deletes them. The volatile fields are
 * shared with other threads: cancel() sets the flag and disconnects the request held in
 * connection, and getTotalCount()/getFinishedCount() let a watcher read progress while start()
 * runs.
 */
package com.valretro.download.yt;

import com.valretro.download.core.HttpStream;
import com.valretro.download.core.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Downloads one stream in chunks of bufferSize bytes (byte ranges, which the stream servers
 * throttle less than one long request), each chunk into tmpPrefix + index so a restart keeps the
 * finished ones, then joins them into targetPath. start() blocks until done and throws on an
 * error or after cancel().
 */
public class YtDownloader {
    private final String url;
    private final Map<String, String> headers;
    private final String tmpPrefix;
    private final String targetPath;
    /**
     * Chunk length in bytes and the divisor for the chunk count; it must be positive, since zero
     * makes the count division fail.
     */
    private final long bufferSize;

    private final ProgressInfo progress = new ProgressInfo();
    private volatile boolean cancelled = false;
    /**
     * The request in flight, kept so cancel() on another thread can disconnect it and make the
     * blocked read fail.
     */
    private volatile HttpURLConnection connection;
    private volatile int totalCount = 0;
    private volatile int finishedCount = 0;

    public YtDownloader(String url, Map<String, String> headers, String tmpPrefix, String targetPath, long bufferSize) {
        this.url = url;
        this.headers = headers;
        this.tmpPrefix = tmpPrefix;
        this.targetPath = targetPath;
        this.bufferSize = bufferSize;
    }

    public void start() throws IOException {
        long total = -1;
        // A one-byte range request; a server that honors ranges answers 206 Partial Content, from
        // which HttpStream.totalLength reads the full size, while any other status leaves total at
        // -1 and ends in the exception below.
        HttpURLConnection probe = open(0, 0);
        try {
            if (probe.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                total = HttpStream.totalLength(probe);
            }
        } finally {
            probe.disconnect();
        }
        if (total <= 0) {
            throw new IOException("stream length unknown: " + url);
        }

        // Ceiling division, e.g. total 2500 and bufferSize 1000 give (2500 + 999) / 1000 = 3
        // chunks: 0-999, 1000-1999 and 2000-2499.
        totalCount = (int) ((total + bufferSize - 1) / bufferSize);
        finishedCount = 0;
        long lastTime = System.currentTimeMillis();
        long lastBytes = 0, bytes = 0;
        for (int i = 0; i < totalCount; i++) {
            long start = i * bufferSize;
            // end is inclusive and the last chunk is clipped: for i = 2, start 2000 and end
            // min(2500, 3000) - 1 = 2499.
            long end = Math.min(total, start + bufferSize) - 1;
            File chunk = new File(tmpPrefix + i);
            // A chunk left by an earlier run is reused only if its size is exactly the expected
            // range length; anything else is fetched again.
            if (!chunk.exists() || chunk.length() != end - start + 1) {
                // Writing to a separate file means a file under the chunk's final name appears
                // only once its bytes are all there.
                File tmp = new File(tmpPrefix + i + "_downloading");
                HttpURLConnection conn = open(start, end);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    // Only freshly fetched bytes are counted, so reused chunks add nothing to the
                    // speed; the supplier lets the copy stop once cancelled is set.
                    bytes += HttpStream.copy(in, out, null, () -> cancelled);
                } finally {
                    conn.disconnect();
                    connection = null;
                }
                // Checked before the length test so a cancelled copy reports "cancelled" rather
                // than an incomplete chunk.
                checkCancelled();
                if (tmp.length() != end - start + 1 || !tmp.renameTo(chunk)) {
                    throw new IOException("chunk " + i + " incomplete: " + url);
                }
            }
            finishedCount = i + 1;
            long now = System.currentTimeMillis();
            // Speed is refreshed at most once a second and only between chunks, e.g. 3,000,000
            // bytes over 1500 ms gives 2,000,000 bytes per second.
            if (now - lastTime >= 1000) {
                progress.setSpeed((bytes - lastBytes) * 1000 / (now - lastTime));
                lastTime = now;
                lastBytes = bytes;
            }
        }

        // Chunks are appended in index order, with a cancel check before each one.
        try (OutputStream out = new FileOutputStream(targetPath)) {
            for (int i = 0; i < totalCount; i++) {
                checkCancelled();
                try (InputStream in = new FileInputStream(tmpPrefix + i)) {
                    IOUtils.copy(in, out);
                }
            }
        }
        // Chunk files are deleted only after the join has finished without an exception; on any
        // failure they stay for the next start().
        for (int i = 0; i < totalCount; i++) {
            new File(tmpPrefix + i).delete();
        }
        progress.setSpeed(0);
    }

    private HttpURLConnection open(long start, long end) throws IOException {
        checkCancelled();
        HttpURLConnection conn = HttpStream.open(url, headers, start, end);
        connection = conn;
        return conn;
    }

    private void checkCancelled() throws IOException {
        if (cancelled) {
            throw new IOException("cancelled");
        }
    }

    /**
     * Sets the flag before disconnecting, so open() and the copy loop see it even if no request is
     * in flight.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public ProgressInfo getProgress() {
        return progress;
    }
}
