package com.valretro.download.core;

import com.valretro.download.component.DownloadService;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;

import app.AppManager;
import app.util.CommonUtils;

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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Type 5: downloads the chosen video and audio representations of a DASH manifest segment by
 * segment into the task folder (a segment already there is not fetched again), then merges them.
 * Without a chosen representation the task waits for the resolution screen.
 */
public final class MpdDownloader extends AbstractDownloader {
    private static final int RETRIES = 3;

    private final ProgressInfo progressInfo = new ProgressInfo();
    private volatile boolean stopped;
    private volatile ExecutorService executor;

    public MpdDownloader(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * The downloaded files of both tracks in playing order, from the cached manifest and the
     * chosen representations.
     */
    public static MPDMergeData buildMergeData(long taskId, String taskDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        Mpd mpd = Mpd.readMpdFromFile(taskDir, plan.url);
        MPDResolutionInfo info = plan.getExtralMPDResolutionInfo();
        if (mpd == null || info == null) {
            throw new IOException("mpd not downloaded yet");
        }
        MPDMergeData d = new MPDMergeData();
        d.plan = plan;
        for (MediaInfo mediaInfo : mpd.getMediaList(info.videoRepresentationId, AdaptationSet.ContentType_Video)) {
            d.videoFileList.add(new File(taskDir + fileName(mediaInfo.getMediaUrl())));
        }
        for (MediaInfo mediaInfo : mpd.getMediaList(info.audioRepresentationId, AdaptationSet.ContentType_Audio)) {
            d.audioFileList.add(new File(taskDir + fileName(mediaInfo.getMediaUrl())));
        }
        return d;
    }

    /**
     * Local name of a segment: unique per url, keeping its media extension.
     */
    static String fileName(String url) {
        String ext = "m4s";
        try {
            String name = CommonUtils.getFileName(url);
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{2,5}")) {
                ext = name.substring(dot + 1).toLowerCase();
            }
        } catch (Exception e) {
            // no usable path: keep ".m4s"
        }
        return "mpd_" + CommonUtils.md5(url) + "." + ext;
    }

    /**
     * Downloads url into target through a temporary file, so only a complete segment has the name.
     */
    static void downloadMedia(String url, Map<String, String> header, File target, Consumer<Long> onBytes, BooleanSupplier cancelled) throws IOException {
        File tmp = new File(target.getAbsolutePath() + "_downloading");
        HttpStream.download(url, header, -1, -1, tmp, onBytes, cancelled);
        if (!tmp.renameTo(target)) {
            throw new IOException("can not rename " + tmp);
        }
    }

    /**
     * The cached manifest, fetched and cached under the plan's url when missing.
     */
    static Mpd loadMpd(String workDir, Plan plan) throws Exception {
        Mpd mpd = Mpd.readMpdFromFile(workDir, plan.url);
        if (mpd == null) {
            String[] fetched = HttpStream.fetchText(plan.url, plan.getHeader());
            mpd = Mpd.parse(fetched[0], fetched[1]);
            mpd.mpdUrl = plan.url;
            Mpd.writeMpd2File(workDir, mpd);
        }
        return mpd;
    }

    @Override
    public synchronized void start() {
        startWithPlan(() -> stopped = false, this::run);
    }

    @Override
    public synchronized void stop() {
        // Cancelled, not interrupted: the workers write progress to the database.
        stopped = true;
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
            Mpd mpd = loadMpd(workDir, plan);
            MPDResolutionInfo info = plan.getExtralMPDResolutionInfo();
            if (info == null) {
                if (isCurrent()) {
                    waitForResolution();
                }
                return;
            }
            if (mpd.isEncrypted()) {
                throw new UnsupportedOperationException("DRM protected mpd is not supported");
            }

            List<MediaInfo> list = new ArrayList<>(mpd.getMediaList(info.videoRepresentationId, AdaptationSet.ContentType_Video));
            list.addAll(mpd.getMediaList(info.audioRepresentationId, AdaptationSet.ContentType_Audio));
            if (list.isEmpty()) {
                throw new IOException("no segment in the chosen representations");
            }

            Map<String, String> header = plan.getHeader();
            int total = list.size();
            AtomicInteger finished = new AtomicInteger();
            AtomicLong bytes = new AtomicLong();
            long[] tick = {System.currentTimeMillis(), 0};
            Runnable report = () -> {
                synchronized (tick) {
                    long now = System.currentTimeMillis();
                    if (now - tick[0] >= 1000) {
                        progressInfo.setSpeed((bytes.get() - tick[1]) * 1000 / (now - tick[0]));
                        tick[0] = now;
                        tick[1] = bytes.get();
                    }
                }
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
                mediaInfo.filePath = target.getAbsolutePath();
                if (target.exists()) {
                    finished.incrementAndGet();
                    continue;
                }
                futures.add(pool.submit(() -> {
                    if (stopped) {
                        return null;
                    }
                    for (int attempt = 1; ; attempt++) {
                        try {
                            downloadMedia(mediaInfo.getMediaUrl(), header, target, bytes::addAndGet, () -> stopped);
                            break;
                        } catch (IOException e) {
                            if (stopped || attempt >= RETRIES) {
                                throw e;
                            }
                        }
                    }
                    finished.incrementAndGet();
                    report.run();
                    return null;
                }));
            }
            pool.shutdown();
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
            report.run();
            saveMPDData(buildMergeData(getTaskId(), workDir));
        } catch (Exception e) {
            onError(e);
        }
    }
}
