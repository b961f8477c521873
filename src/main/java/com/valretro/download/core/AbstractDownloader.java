package com.valretro.download.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.valretro.download.api.MergeResult;
import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;

import app.feature.LocationHelper;
import app.m3u8.M3U8Merger;
import app.mpd.MPDMerger;
import app.util.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A downloader for one task, run by DownloadService. It works in the task folder (workDir) and
 * keeps the plan row up to date: progress while running, "Finish" with the target file, or
 * "Failed" with the error message as remark.
 */
public abstract class AbstractDownloader {
    private static final String TAG = "AbstractDownloader";

    private final DownloadService service;
    private final long taskId;
    protected String workDir;
    public Plan plan;

    protected AbstractDownloader(DownloadService service, long taskId) {
        this.service = service;
        this.taskId = taskId;
        this.workDir = createWorkDir(service, taskId);
    }

    public long getTaskId() {
        return taskId;
    }

    public DownloadService getService() {
        return service;
    }

    public abstract void start();

    public abstract void stop();

    public abstract ProgressInfo getProgressInfo();

    /**
     * A downloader the service has already dropped (paused, deleted, or replaced by a restart)
     * leaves the plan alone.
     */
    protected boolean isCurrent() {
        return service.isRunning(this);
    }

    protected void onError(Exception e) {
        Log.e(TAG, "task " + taskId + " failed", e);
        stop();
        if (!isCurrent()) {
            return;
        }
        String message = e.getMessage();
        Plan.updateRemark(taskId, StringUtils.isNotEmpty(message) ? message : e.getClass().getSimpleName());
        Plan.updateStatus(taskId, "Failed");
        service.removeTask(taskId, false);
    }

    protected void onComplete() {
        if (!isCurrent()) {
            return;
        }
        Plan.updateProgress(taskId, 100, getProgressInfo().getProgressText(), 0);
        Plan.updateStatus(taskId, "Finish");
        service.removeTask(taskId, false);
    }

    /**
     * Stores the current progress in the plan row, where the task list reads it, and refreshes the
     * notification.
     */
    protected void notifyTaskChanged() {
        if (!isCurrent()) {
            return;
        }
        ProgressInfo info = getProgressInfo();
        Plan.updateProgress(taskId, info.getProgress(), info.getProgressText(), info.getSpeed());
        service.notifyTaskChanged();
    }

    /**
     * start()'s common part: with the task's plan row (none: nothing happens), resets the state of
     * the run and runs job with the plan on a thread of its own.
     */
    protected void startWithPlan(Runnable reset, Consumer<Plan> job) {
        Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            return;
        }
        reset.run();
        new Thread(() -> job.accept(plan)).start();
    }

    /**
     * Merges the downloaded playlist into the plan's file (stream copy), then finishes the task.
     * Blocks until the merge is done.
     */
    protected void saveM3U8Data(M3U8MergeData mergeData) {
        mergeAndFinish(done -> M3U8Merger.merge(service, mergeData, "without-transcoding", "copy", done));
    }

    /**
     * Joins and muxes the downloaded DASH tracks into the plan's file (stream copy), then
     * finishes the task. Blocks until the merge is done.
     */
    protected void saveMPDData(MPDMergeData mergeData) {
        mergeAndFinish(done -> MPDMerger.merge(service, mergeData, "without-transcoding", "copy", done));
    }

    /**
     * Runs merge (which hands its result to the consumer it gets), waits for the result and
     * finishes or fails the task with it.
     */
    private void mergeAndFinish(Consumer<Consumer<MergeResult>> merge) {
        if (!isCurrent()) {
            return;
        }
        Plan.updateStatus(taskId, "Merging");
        CompletableFuture<MergeResult> done = new CompletableFuture<>();
        merge.accept(done::complete);
        MergeResult result = done.join();
        if (result.success) {
            onComplete();
        } else {
            onError(new IOException(result.message));
        }
    }

    /**
     * The task folder: <Download dir>/.tasks/<taskId>/, with the trailing slash every caller
     * appends file names to.
     */
    public static String getTaskDir(Context context, long taskId) {
        return AppInfo.getExternalDir(context, Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/" + taskId + "/";
    }

    public static String createWorkDir(Context context, long taskId) {
        String dir = getTaskDir(context, taskId);
        new File(dir).mkdirs();
        return dir;
    }

    public static void removeTaskData(Context context, long taskId) {
        FileUtils.deleteQuietly(new File(getTaskDir(context, taskId)));
    }

    /**
     * Puts a finished file into the plan's folder under the plan's file name (" (1)" added when
     * taken) and returns it. The local file is moved when it can be, else copied and removed.
     */
    public static DocumentFile toDocumentFile(Context context, Plan plan, File file) throws IOException {
        String name = StringUtils.isNotEmpty(plan.fileName) ? plan.fileName : file.getName();
        DocumentFile dir = null;
        if (StringUtils.isNotEmpty(plan.locationUri)) {
            Uri uri = Uri.parse(plan.locationUri);
            if ("file".equals(uri.getScheme())) {
                dir = DocumentFile.fromFile(new File(uri.getPath()));
            } else {
                dir = DocumentFile.fromTreeUri(context, uri);
            }
        }
        if (dir == null || !dir.exists()) {
            dir = LocationHelper.getDefaultLocation(context);
        }
        if (dir == null) {
            throw new IOException("no location directory to save file");
        }

        String base = FilenameUtils.getBaseName(name);
        String ext = FilenameUtils.getExtension(name);
        String target = name;
        for (int i = 1; dir.findFile(target) != null; i++) {
            target = base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext);
        }

        if ("file".equals(dir.getUri().getScheme())) {
            File out = new File(dir.getUri().getPath(), target);
            out.getParentFile().mkdirs();
            if (!file.renameTo(out)) {
                FileUtils.copyFile(file, out);
                file.delete();
            }
            return DocumentFile.fromFile(out);
        }

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        DocumentFile out = dir.createFile(mime != null ? mime : "application/octet-stream", target);
        if (out == null) {
            throw new IOException("can not create " + target);
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream os = context.getContentResolver().openOutputStream(out.getUri())) {
            IOUtils.copy(in, os);
        }
        file.delete();
        return out;
    }
}
