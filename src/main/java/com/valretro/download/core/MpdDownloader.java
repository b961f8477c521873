/*
 * Downloads a DASH task's chosen video and audio segments from the manifest cached in the task
 * folder, using a fixed pool sized by the config's downloadThreads. run puts video then audio
 * segments in one list, counts those whose file exists as finished, and submits the rest. Each
 * worker fetches through downloadMedia and calls report, which updates progress and, at most once
 * a second, the speed. When every future has completed, buildMergeData lists the files in order
 * for saveMPDData. stop sets stopped and shuts the pool down, so queued workers return without
 * fetching; fileName and downloadMedia are also used by MpdLiveTask.
 */
package com.valretro.download.core;

import com.valretro.download.component.DownloadService;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;

import app.AppManager;
import app.util.CommonUtils;
import app.util.DownloadUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;


/**
 * Type 5: downloads the chosen video and audio representations of the cached DASH manifest
 * segment by segment into the task folder (a segment already there is not fetched again), then
 * merges them.
 */
public final class MpdDownloader extends AbstractDownloader {
    private final ProgressInfo progressInfo = new ProgressInfo();
    private volatile boolean stopped;
    /**
     * Volatile so stop on another thread sees the pool run created; null before the pool exists
     * and after all futures are done.
     */
    private volatile ExecutorService executor;

    public MpdDownloader(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * The downloaded files of both tracks in playing order, from the cached manifest and the
     * chosen representations.
     */
    public static MPDMergeData buildMergeData(long taskId, String taskDir) throws IOException {
        // Plan and manifest are read again from the database and folder, so the list can be built
        // for a task that is not running.
        Plan plan = Plan.getPlan(taskId);
        Mpd mpd = Mpd.readMpdFromFile(taskDir, plan.url);
        MPDResolutionInfo info = plan.getExtralMPDResolutionInfo();
        MPDMergeData mergeData = new MPDMergeData();
        mergeData.plan = plan;
        for (MediaInfo mediaInfo : mpd.getMediaList(info.videoRepresentationId, AdaptationSet.ContentType_Video)) {
            mergeData.videoFileList.add(new File(taskDir + fileName(mediaInfo.getMediaUrl())));
        }
        for (MediaInfo mediaInfo : mpd.getMediaList(info.audioRepresentationId, AdaptationSet.ContentType_Audio)) {
            mergeData.audioFileList.add(new File(taskDir + fileName(mediaInfo.getMediaUrl())));
        }
        return mergeData;
    }

    /**
     * Local name of a segment, unique per url. MPDMerger joins a track's pieces into one file
     * before FFmpeg reads it, so no extension is needed.
     */
    static String fileName(String url) {
        // An MD5 of the url, so one url always maps to the same name, which is how run and
        // MpdLiveTask recognise a segment already on disk.
        return "mpd_" + CommonUtils.md5(url);
    }

    /**
     * Downloads url into target through a temporary file, so only a complete segment has the name.
     */
    static void downloadMedia(String url, Map<String, String> header, File target, Consumer<Long> onBytes) throws IOException {
        File tmp = new File(target.getAbsolutePath() + "_downloading");
        DownloadUtil.download(url, header, tmp.getAbsolutePath(), onBytes);
        // A failed rename throws, leaving the complete data under the temporary name.
        if (!tmp.renameTo(target)) {
            throw new IOException("can not rename " + tmp);
        }
    }

    @Override
    public synchronized void start() {
        // stopped is cleared before the plan runs, so a restarted task does not stop at once.
        startWithPlan(() -> stopped = false, this::run);
    }

    @Override
    public synchronized void stop() {
        // Cancelled, not interrupted: the workers write progress to the database.
        stopped = true;
        // Read once into a local, since run sets executor to null when it is done.
        ExecutorService pool = executor;
        if (pool != null) {
            pool.shutdown();
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    private void run(Plan plan) {
        try {
            Mpd mpd = Mpd.readMpdFromFile(workDir, plan.url);
            MPDResolutionInfo info = plan.getExtralMPDResolutionInfo();
            // The exception is caught below and passed to onError, like any failure of the run.
            if (mpd.isEncrypted()) {
                throw new UnsupportedOperationException("DRM protected mpd is not supported");
            }

            List<MediaInfo> list = new ArrayList<>(mpd.getMediaList(info.videoRepresentationId, AdaptationSet.ContentType_Video));
            list.addAll(mpd.getMediaList(info.audioRepresentationId, AdaptationSet.ContentType_Audio));

            Map<String, String> header = plan.getHeader();
            int total = list.size();
            AtomicInteger finished = new AtomicInteger();
            AtomicLong bytes = new AtomicLong();
            // tick holds the time and byte count of the last speed sample; an array so the lambda
            // can change it, locked because workers call report at the same time.
            long[] tick = {System.currentTimeMillis(), 0};
            Runnable report = () -> {
                synchronized (tick) {
                    long now = System.currentTimeMillis();
                    // The speed is bytes per second over the interval: 3,000,000 bytes in 1500 ms
                    // gives 2,000,000.
                    if (now - tick[0] >= 1000) {
                        progressInfo.setSpeed((bytes.get() - tick[1]) * 1000 / (now - tick[0]));
                        tick[0] = now;
                        tick[1] = bytes.get();
                    }
                }
                // Integer percent: 37 of 120 finished gives 30.
                progressInfo.setProgress(finished.get() * 100 / total, finished.get() + " / " + total);
                notifyTaskChanged();
            };

            if (stopped) {
                return;
            }
            ExecutorService pool = Executors.newFixedThreadPool(AppManager.getInstance().getConfig().downloadThreads);
            executor = pool;
            List<Future<?>> futures = new ArrayList<>();
            for (MediaInfo mediaInfo : list) {
                File target = new File(workDir + fileName(mediaInfo.getMediaUrl()));
                // A segment only gets its final name when complete, so one found here is counted
                // as finished and not fetched.
                if (target.exists()) {
                    finished.incrementAndGet();
                    continue;
                }
                futures.add(pool.submit(() -> {
                    // Workers still queued when stop shuts the pool down return here without
                    // fetching.
                    if (stopped) {
                        return null;
                    }
                    downloadMedia(mediaInfo.getMediaUrl(), header, target, bytes::addAndGet);
                    finished.incrementAndGet();
                    report.run();
                    return null;
                }));
            }
            // Shutdown after submitting lets the pool's threads end once the queue is empty.
            pool.shutdown();
            // Futures are awaited in submission order; the first failure sets stopped so queued
            // workers skip their fetch, and its cause is rethrown to onError.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    stopped = true;
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    throw cause instanceof Exception ? (Exception) cause : new IOException(cause);
                }
            }
            executor = null;
            if (stopped) {
                return;
            }
            progressInfo.setSpeed(0);
            // Speed is zeroed and a last report shows the full count before the merge data is
            // saved.
            report.run();
            saveMPDData(buildMergeData(getTaskId(), workDir));
        } catch (Exception e) {
            onError(e);
        }
    }
}
