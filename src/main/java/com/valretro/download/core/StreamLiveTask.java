/*
 * Records one HTTP stream per start into a numbered part file in workDir while a watcher thread
 * reports speed and size and may end the recording. The reading thread passes each chunk to
 * onData, which updates a byte total and the last-data time that the watcher reads under the same
 * lock. Unless stopped, all non-empty parts are then joined by FFmpeg's concat demuxer without
 * re-encoding and delivered.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.api.MergeResult;
import com.valretro.download.component.DownloadService;

import app.m3u8.M3U8Merger;
import app.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Records an endless HTTP stream (FLV or MPEG-TS) into the task folder until finishLive, the end
 * of the stream or, with auto end on, no data for the live timeout. Each start records a new
 * "live_<n>" part; FFmpeg then joins the parts into the plan's file.
 */
abstract class StreamLiveTask extends LiveTask {
    private final String extension;
    /**
     * Volatile because wake runs on another thread and must see the connection the reader opened.
     */
    private volatile HttpURLConnection connection;
    private long recordedBytes;

    StreamLiveTask(DownloadService service, long taskId, String extension) {
        super(service, taskId);
        this.extension = extension;
    }

    /**
     * Also breaks off the read of the stream.
     */
    @Override
    protected void wake() {
        HttpStream.disconnect(connection);
        super.wake();
    }

    /**
     * A null listing, as for a missing folder, gives an empty list. Sorting by number keeps
     * live_10 after live_2, which name order would not.
     */
    private List<File> parts() {
        File[] files = new File(workDir).listFiles((dir, name) -> name.startsWith("live_") && name.endsWith("." + extension));
        List<File> parts = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        parts.sort((a, b) -> Integer.compare(partNumber(a), partNumber(b)));
        return parts;
    }

    private static int partNumber(File file) {
        String name = file.getName();
        try {
            // Skips "live_": "live_12.flv" gives 12, and a name that does not parse sorts as 0.
            return Integer.parseInt(name.substring(5, name.lastIndexOf('.')));
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void record(Plan plan) {
        try {
            // Numbered by the count of existing parts: with live_0 and live_1 present, this start
            // writes live_2.
            File part = new File(workDir + "live_" + parts().size() + "." + extension);
            // Reset before the watcher starts so the auto-end timeout counts from this start.
            lastDataTime = System.currentTimeMillis();
            new Thread(this::watch).start();
            try {
                HttpURLConnection conn = HttpStream.open(plan.url, plan.getHeader(), -1, -1);
                connection = conn;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    HttpStream.copy(in, out, this::onData, () -> stopped || finishing);
                }
            } catch (IOException e) {
                // A disconnect from finishLive or stop ends the read with an error.
                if (!stopped && !finishing && part.length() == 0) {
                    // Only a failure before any byte was written is an error; a drop after data
                    // counts as the end of the stream and the part is merged.
                    throw e;
                }
                Log.d(getClass().getSimpleName(), "recording ended: " + e.getMessage());
            } finally {
                HttpStream.disconnect(connection);
                connection = null;
            }
            if (stopped) {
                return;
            }
            // Set before merging so the watcher exits and no auto end fires meanwhile.
            finishing = true;
            progressInfo.setSpeed(0);
            Plan.updateStatus(getTaskId(), "Merging");
            merge(plan);
        } catch (Exception e) {
            onError(e);
        } finally {
            // Runs on every exit, errors included, so threads waiting on pause are woken and see
            // the task finishing.
            finishing = true;
            synchronized (pause) {
                pause.notifyAll();
            }
        }
    }

    private synchronized void onData(Long bytes) {
        recordedBytes += bytes;
        lastDataTime = System.currentTimeMillis();
    }

    /**
     * Reports progress every 1.5 s and ends the recording when auto end is on and no data came
     * for the live timeout.
     */
    private void watch() {
        long lastBytes = 0;
        long lastTime = System.currentTimeMillis();
        while (!stopped && !finishing) {
            if (!waitForNextPoll(1500)) {
                return;
            }
            if (stopped || finishing) {
                return;
            }
            long now = System.currentTimeMillis();
            long bytes;
            synchronized (this) {
                bytes = recordedBytes;
            }
            // 3,000,000 bytes in 1,500 ms gives 2,000,000 B/s; max(1, ...) keeps a zero interval
            // from dividing by zero.
            progressInfo.setSpeed((bytes - lastBytes) * 1000 / Math.max(1, now - lastTime));
            // A live recording has no total, so percent stays 0 and the text shows the size so
            // far.
            progressInfo.setProgress(0, CommonUtils.formatFileSize(bytes));
            lastBytes = bytes;
            lastTime = now;
            notifyTaskChanged();

            if (isAutoEndDue(now)) {
                finishLive();
                return;
            }
        }
    }

    private void merge(Plan plan) throws IOException {
        List<File> parts = new ArrayList<>();
        for (File part : parts()) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            throw new IOException("nothing recorded");
        }
        StringBuilder list = new StringBuilder();
        for (File part : parts) {
            // Single quotes inside a path are closed, escaped and reopened for the concat list:
            // /a/it's.flv is written as '/a/it'\''s.flv'.
            list.append("file '").append(part.getAbsolutePath().replace("'", "'\\''")).append("'\n");
        }
        File listFile = new File(workDir + "live_parts.txt");
        FileUtils.writeStringToFile(listFile, list.toString(), StandardCharsets.UTF_8);

        File out = M3U8Merger.outputFile(workDir, plan);
        // -safe 0 lets the concat list hold absolute paths, and -y overwrites an existing output.
        List<String> args = new ArrayList<>(Arrays.asList("-y", "-f", "concat", "-safe", "0",
                "-i", listFile.getAbsolutePath(), "-c", "copy", out.getAbsolutePath()));
        if (!M3U8Merger.runFFmpeg(workDir, args)) {
            throw new IOException("merge failed, see the log");
        }
        if (!isCurrent()) {
            // A task that is no longer current is neither delivered nor completed.
            return;
        }
        MergeResult result = M3U8Merger.deliver(getService(), plan, out);
        if (!result.success) {
            throw new IOException(result.message);
        }
        onComplete();
    }
}
