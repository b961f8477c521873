/*
 * Fetches a file in byte ranges when a probe gets a partial response with a known total, and
 * otherwise falls back to FileDownloader's single download. The range count is the config's
 * downloadThreads; each range is fetched by downloadPart on a fixed pool, appending to its part
 * file. Open connections are kept in a set so stop can disconnect them. Once every future
 * succeeds, the parts are joined in order into target plus ".part", renamed onto target, and
 * deleted.
 */
package com.valretro.download.core;

import com.valretro.download.component.DownloadService;

import app.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

/**
 * Type 4: a big file fetched in as many byte ranges at once as the download thread setting says,
 * each range into its own part file that a restart continues; the parts are then joined.
 * A server without range support gets a single download.
 */
public final class ParallelDownloader extends FileDownloader {
    /**
     * A concurrent set because workers add and remove connections while stop iterates over them.
     */
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();

    public ParallelDownloader(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    public synchronized void stop() {
        super.stop();
        for (HttpURLConnection conn : connections) {
            conn.disconnect();
        }
    }

    @Override
    protected String download(Plan plan, File target) throws IOException {
        long total;
        String finalUrl;
        HttpURLConnection probe = HttpStream.open(plan.url, plan.getHeader(), 0, 0);
        try {
            // Only a 206 answer counts as range support; any other code leaves total at -1.
            total = probe.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? HttpStream.totalLength(probe) : -1;
            finalUrl = probe.getURL().toString();
        } finally {
            probe.disconnect();
        }
        // Unknown or zero size goes to the single download of the parent class.
        if (total <= 0) {
            return super.download(plan, target);
        }
        Plan.updateFileSize(getTaskId(), total);

        int threads = AppManager.getInstance().getConfig().downloadThreads;
        // Ceiling division: total 10 and 4 threads give partSize 3, ranges 0-2, 3-5, 6-8 and 9-9.
        long partSize = (total + threads - 1) / threads;
        List<File> parts = new ArrayList<>();
        AtomicLong done = new AtomicLong();
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<Future<?>> futures = new ArrayList<>();
        // The second condition drops empty ranges: total 5 and 4 threads give partSize 2, and i=3
        // is skipped because 6 is not below 5.
        for (int i = 0; i < threads && i * partSize < total; i++) {
            // The thread count is in the name: parts cut for another count are not reused.
            File part = new File(workDir + "part" + i + "_" + threads);
            long start = i * partSize;
            long end = Math.min(total, start + partSize) - 1;
            parts.add(part);
            // Bytes already in part files count as done, so progress after a restart starts from
            // them.
            done.addAndGet(part.exists() ? part.length() : 0);
            futures.add(executor.submit(() -> {
                downloadPart(finalUrl, plan, part, start, end, done, total);
                return null;
            }));
        }
        executor.shutdown();
        try {
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (Exception e) {
            // Cancelled, not interrupted: the workers write progress to the database.
            stop();
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause.getMessage(), cause);
        }
        // Workers return quietly when cancelled, so without this check a stopped download would
        // join incomplete parts.
        if (cancelled) {
            throw new IOException("cancelled");
        }

        File joined = new File(target.getAbsolutePath() + ".part");
        try (OutputStream out = new FileOutputStream(joined)) {
            for (File part : parts) {
                try (InputStream in = new FileInputStream(part)) {
                    IOUtils.copy(in, out);
                }
            }
        }
        if (!joined.renameTo(target)) {
            throw new IOException("can not rename " + joined);
        }
        // Parts are deleted only after the rename, so a failed join leaves them for a restart.
        for (File part : parts) {
            part.delete();
        }
        return finalUrl;
    }

    /**
     * Fetches what part still lacks of the byte range start-end.
     */
    private void downloadPart(String url, Plan plan, File part, long start, long end, AtomicLong done, long total) throws IOException {
        // A part is complete once it holds the range size: range 0-2 needs 3 bytes.
        long have = part.exists() ? part.length() : 0;
        if (have >= end - start + 1 || cancelled) {
            return;
        }
        // The request resumes after the bytes already in the part, which is opened for appending.
        HttpURLConnection conn = HttpStream.open(url, plan.getHeader(), start + have, end);
        connections.add(conn);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, true)) {
            // Each chunk adds to the shared total for tick; the copy stops once cancelled turns
            // true.
            HttpStream.copy(in, out, bytes -> tick(done.addAndGet(bytes), total), () -> cancelled);
        } finally {
            connections.remove(conn);
            conn.disconnect();
        }
    }
}
