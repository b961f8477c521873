package com.valretro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.mpd.Mpd;

import app.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Type 1 (and any unknown type): downloads the url into the task folder as "file", resuming a
 * partial download. What arrived decides the rest: an HLS playlist or DASH manifest is cached and
 * the task turns into an m3u8/mpd task (waiting for a resolution choice where there is one), a
 * YouTube page waits for the stream choice, anything else is the finished file.
 */
public class FileDownloader extends AbstractDownloader {
    private static final String TAG = "FileDownloader";
    // Playlists, manifests and pages are small; bigger downloads are taken as plain files.
    private static final long MAX_SNIFF_SIZE = 5 * FileUtils.ONE_MB;

    protected final ProgressInfo progressInfo = new ProgressInfo();
    protected volatile boolean cancelled = false;
    private volatile HttpURLConnection connection;

    private long lastTickTime;
    private long lastTickBytes;

    public FileDownloader(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    public synchronized void start() {
        startWithPlan(() -> cancelled = false, this::run);
    }

    @Override
    public synchronized void stop() {
        cancelled = true;
        HttpStream.disconnect(connection);
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    private void run(Plan plan) {
        try {
            File file = new File(workDir + "file");
            String finalUrl = plan.url;
            if (!file.exists()) {
                finalUrl = download(plan, file);
            }
            if (cancelled) {
                return;
            }
            onDownloaded(plan, finalUrl, file);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Downloads plan.url into target through target + ".part"; returns the url after redirects.
     */
    protected String download(Plan plan, File target) throws IOException {
        File part = new File(target.getAbsolutePath() + ".part");
        long have = part.exists() ? part.length() : 0;
        HttpURLConnection conn = HttpStream.open(plan.url, plan.getHeader(), have > 0 ? have : -1, -1);
        connection = conn;
        try {
            // A server that ignores the range sends everything again.
            boolean append = have > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                have = 0;
            }
            long total = HttpStream.totalLength(conn);
            if (total > 0) {
                Plan.updateFileSize(getTaskId(), total);
            }
            final long totalBytes = total;
            final long[] done = {have};
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
                HttpStream.copy(in, out, bytes -> {
                    done[0] += bytes;
                    tick(done[0], totalBytes);
                }, () -> cancelled);
            }
            if (cancelled) {
                throw new IOException("cancelled");
            }
            String finalUrl = conn.getURL().toString();
            if (!part.renameTo(target)) {
                throw new IOException("can not rename " + part);
            }
            return finalUrl;
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    /**
     * Updates progress and speed about once a second.
     */
    protected synchronized void tick(long done, long total) {
        long now = System.currentTimeMillis();
        if (lastTickTime == 0) {
            lastTickTime = now;
            lastTickBytes = done;
            return;
        }
        if (now - lastTickTime < 1000) {
            return;
        }
        progressInfo.setSpeed((done - lastTickBytes) * 1000 / (now - lastTickTime));
        lastTickTime = now;
        lastTickBytes = done;
        setProgress(done, total);
        notifyTaskChanged();
    }

    protected void setProgress(long done, long total) {
        if (total > 0) {
            progressInfo.setProgress((int) (done * 100 / total), CommonUtils.formatFileSize(done) + " / " + CommonUtils.formatFileSize(total));
        } else {
            progressInfo.setProgress(0, CommonUtils.formatFileSize(done));
        }
    }

    /**
     * No stream is chosen yet: the task waits for the resolution screen, which starts it again.
     */
    private void waitForResolution() {
        Plan.updateStatus(getTaskId(), "Resolution");
        getService().removeTask(getTaskId(), false);
    }

    private void onDownloaded(Plan plan, String finalUrl, File file) throws Exception {
        final long taskId = getTaskId();
        String text = file.length() <= MAX_SNIFF_SIZE ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
        String head = text.length() > 4096 ? text.substring(0, 4096) : text;

        if (head.trim().startsWith("#EXTM3U")) {
            M3U8 m3u8 = M3U8.parse(finalUrl, text);
            M3u8Downloader.saveM3U8(workDir, plan.url, m3u8);
            file.delete();
            if (!isCurrent()) {
                return;
            }
            if (m3u8.isMaster()) {
                // The variant is picked on the resolution screen, which then starts the task.
                Plan.changeType(taskId, plan.url, 2);
                waitForResolution();
            } else {
                Plan.changeType(taskId, plan.url, m3u8.isLive() ? 3 : 2);
                getService().removeTask(taskId, true);
            }
            return;
        }

        if (head.contains("<MPD")) {
            Mpd mpd = Mpd.parse(finalUrl, text);
            // Cached under the plan's url, which is what the resolution screen and the mpd tasks
            // look it up by.
            mpd.mpdUrl = plan.url;
            Mpd.writeMpd2File(workDir, mpd);
            file.delete();
            if (!isCurrent()) {
                return;
            }
            Plan.changeType(taskId, plan.url, mpd.isLive() ? 6 : 5);
            waitForResolution();
            return;
        }

        if (text.contains("ytInitialPlayerResponse")) {
            // The page stays as "file"; the resolution screen reads the streams from it.
            if (!isCurrent()) {
                return;
            }
            Plan.changeType(taskId, plan.url, 9);
            waitForResolution();
            return;
        }

        Log.d(TAG, "plain file: " + plan.url);
        if (!isCurrent()) {
            return;
        }
        setProgress(file.length(), file.length());
        DocumentFile df = AbstractDownloader.toDocumentFile(getService(), plan, file);
        Plan.updateTarget(taskId, df);
        onComplete();
    }
}
