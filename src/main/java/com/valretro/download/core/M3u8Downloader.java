/*
 * Downloads every segment of an HLS playlist (video, plus any separate audio and subtitle
 * renditions) on a fixed thread pool, then writes local playlists for the merge step. start resets
 * the shared counters and runs startDownloads on a new thread. That method resolves each playlist
 * into SegmentTask objects, and each task reports back through handleSegmentResult. Once
 * finishedSegments reaches totalTasks, mergeWhenComplete stops the pool and the monitor and runs
 * mergeDownloads once. Parsed playlists are cached in workDir as JSON files named by the MD5 of
 * their URL, and loadM3U8 and saveM3U8 read and write that cache. Segment files that already exist
 * are counted as done, which lets a restart resume.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import app.AppManager;
import app.util.CommonUtils;
import app.util.ContentUtils;
import app.util.DownloadUtil;
import app.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class M3u8Downloader extends AbstractDownloader {
    private static final String logTag = "M3u8Downloader";

    private ExecutorService executor;
    /**
     * Added to from pool threads and from startDownloads; Vector synchronizes each call, so the
     * size read by the monitor needs no extra lock.
     */
    private Vector<SegmentTask> finishedSegments = new Vector<>();
    private ProgressInfo progressInfo = new ProgressInfo();

    /**
     * Set once per start, after every playlist is resolved; until then it is 0, so progress and
     * merge checks must not run before that point.
     */
    private volatile int totalTasks = 0;
    private long downloadedBytes = 0L;
    private volatile boolean monitoring = false;
    private volatile boolean merged = false;

    public M3u8Downloader(DownloadService service, long taskId) {
        super(service, taskId);
    }

    private synchronized void addDownloadedBytes(long bytes) {
        downloadedBytes += bytes;
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    private synchronized void setTotalTasks(int totalTasks) {
        this.totalTasks = totalTasks;
    }

    private synchronized int getTotalTasks() {
        return this.totalTasks;
    }

    /**
     * With zero tasks, or with every segment already on disk, size 0 >= 0 (or n >= n) holds at
     * once, and the merge starts from startDownloads itself.
     */
    private synchronized void mergeWhenComplete() {
        // Runs once per start, even when the last segment and startDownloads both report.
        if (!merged && finishedSegments.size() >= getTotalTasks()) {
            merged = true;
            new Thread(this::mergeDownloads).start();
            // 结束监控线程
            stop();
        }
    }

    /**
     * Static and driven only by the saved plan and the cached playlists, so it can run without a
     * live downloader. It needs the playlist for plan.url, and for a master playlist its chosen
     * renditions, to be cached already, because loadM3U8 returns null for a missing cache file.
     */
    public static M3U8MergeData buildMergeData(long taskId, String workDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        M3U8ResolutionInfo resolutionInfo = plan.getExtralM3U8ResolutionInfo();
        M3U8MergeData mergeData = new M3U8MergeData();
        mergeData.plan = plan;

        // 主视频m3u8
        M3U8 m3u8 = loadM3U8(workDir, plan.url);
        // A master playlist only lists renditions, so the media playlist at
        // resolutionInfo.videoUrl is the one whose segments were downloaded.
        M3U8 videoM3u8 = m3u8.isMaster() ? loadM3U8(workDir, resolutionInfo.videoUrl) : m3u8;
        File videoM3u8File = new File(workDir + "video.m3u8");
        videoM3u8.toLocalM3U8File(videoM3u8File, workDir);

        // 是否有音频
        boolean hasAudio = false;
        boolean hasSubtitle = false;
        if (resolutionInfo != null) {
            // An audio rendition without URI is inside the video stream: no separate playlist.
            hasAudio = resolutionInfo.audio != null && StringUtils.isNotEmpty(resolutionInfo.audio.URI);
            hasSubtitle = !resolutionInfo.subtitleList.isEmpty();
        }

        // Video only: the rewritten video playlist is merged as is, and no stream.m3u8 is written.
        if (!hasAudio && !hasSubtitle) {
            mergeData.m3u8File = videoM3u8File;
            return mergeData;
        }

        // 音频m3u8
        File audioM3u8File = new File(workDir + "audio.m3u8");
        if (hasAudio) {
            M3U8 audioM3u8 = loadM3U8(workDir, resolutionInfo.audio.URI);
            audioM3u8.toLocalM3U8File(audioM3u8File, workDir);
        }

        // 字幕m3u8
        List<File> subtitleM3u8List = new LinkedList<>();
        for (ExtXMedia subtitle : resolutionInfo.subtitleList) {
            // The name is the first three letters of NAME (for example "English" becomes "eng"),
            // or else LANGUAGE, then the track's number, so two tracks of one language keep two
            // files. Slashes become underscores so the name stays a single file under workDir.
            String name = StringUtils.isNotEmpty(subtitle.NAME) && subtitle.NAME.length() >= 3 ?
                    subtitle.NAME.substring(0, 3) : subtitle.LANGUAGE;
            name = name.toLowerCase().replace('/', '_').replace('\\', '_');
            // The number is the count of files kept so far, so English tracks named "English" give
            // eng0.m3u8 and then eng1.m3u8.
            File file = new File(workDir + name + subtitleM3u8List.size() + ".m3u8");
            M3U8 subtitleM3u8 = loadM3U8(workDir, subtitle.URI);
            subtitleM3u8.toLocalM3U8File(file, workDir);
            if (file.exists()) {
                subtitleM3u8List.add(file);
            }
        }

        // 将音频和视频合并成一个m3u8文件
        File streamM3u8File = new File(workDir + "stream.m3u8");
        // 删除老文件
        FileHelper.resetFile(streamM3u8File);

        // 视频流m3u8
        StringBuilder strb = new StringBuilder();
        // A minimal master playlist: one variant that points at video.m3u8 by file name, so it
        // resolves next to stream.m3u8 in workDir. Subtitles are not listed here; they go back
        // through subtitleFileList.
        strb.append("#EXTM3U");
        strb.append("\n#EXT-X-VERSION:5");
        strb.append("\n#EXT-X-STREAM-INF:CODECS=\"").append(resolutionInfo.videoCODECS).append("\"");
        strb.append(",BANDWIDTH=").append(resolutionInfo.videoBANDWIDTH);
        // This check and the one for the EXT-X-MEDIA line test the same file, so the AUDIO group
        // reference and its definition appear together or not at all.
        if (audioM3u8File.exists()) {
            strb.append(",AUDIO=\"AudioGroup\"");
        }
        strb.append("\n").append(videoM3u8File.getName());

        // 音频
        if (audioM3u8File.exists()) {
            strb.append("\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"AudioGroup\",NAME=\"Audio\",URI=\"")
                    .append(audioM3u8File.getName()).append("\"");
        }

        FileUtils.writeStringToFile(streamM3u8File, strb.toString(), StandardCharsets.UTF_8);
        Log.d(logTag, "生成stream.m3u8: " + strb.toString());

        Log.d(logTag, "下载完成开始合并");
        mergeData.m3u8File = streamM3u8File;
        mergeData.subtitleFileList = subtitleM3u8List;
        return mergeData;
    }

    /**
     * Runs on its own thread, started by mergeWhenComplete. Any failure while building or saving
     * is passed to onError.
     */
    private void mergeDownloads() {
        try {
            M3U8MergeData mergeData = buildMergeData(getTaskId(), workDir);
            Log.d(logTag, "下载完成开始合并");

            saveM3U8Data(mergeData);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Polls every 1.5 s on a low-priority thread until stop clears monitoring or the merge begins.
     */
    private void monitorSpeed() {
        long lastBytes = 0L;
        // The segments may all finish, and the merge start, before this thread does.
        while (monitoring && !merged) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(logTag, "监控下载被中断");
                monitoring = false;
                break;
            }

            // The first sample is only a baseline. While no bytes have arrived, lastBytes stays 0
            // and every tick is spent re-reading it.
            if (lastBytes == 0L) {
                lastBytes = getDownloadedBytes();
                continue;
            }

            long currBytes = getDownloadedBytes();
            long bytes = currBytes - lastBytes;
            // Updates only when bytes grew. Speed is the byte delta of one 1.5 s tick, per second.
            // For example, 30 of 120 segments finished gives 25 and "30 / 120".
            if (bytes > 0) {
                int totalTasks = getTotalTasks();
                int finishedTasks = finishedSegments.size();

                // bytes > 0 means some submitted task is running, so totalTasks is already set and
                // nonzero. Integer division rounds down.
                progressInfo.setProgress(finishedTasks * 100 / totalTasks, finishedTasks + " / " + totalTasks);
                // For example, 3,000,000 bytes in one tick gives 3,000,000 * 1000 / 1500 =
                // 2,000,000 bytes per second.
                progressInfo.setSpeed(bytes * 1000 / 1500);
                notifyTaskChanged();
            }
            lastBytes = currBytes;
        }

        Log.d(logTag, "监控下载停止");
    }

    /**
     * Turns one media playlist URL into one SegmentTask per EXT_INF entry. Before doing so, it
     * fetches every key and map the segments need. An empty URL, such as an audio rendition
     * carried inside the video, yields no tasks.
     */
    private synchronized List<SegmentTask> resolveSegments(String m3u8Url, final Map<String, String> header) throws IOException {
        if (StringUtils.isEmpty(m3u8Url)) {
            return new LinkedList<>();
        }

        M3U8 m3u8 = loadM3U8(workDir, m3u8Url);
        // A cache miss: fetch or read the playlist, parse it, and cache it, so later loads and
        // buildMergeData see the same parse.
        if (m3u8 == null) {
            Log.d(logTag, "本地m3u8.json不存在，开始下载");
            if (m3u8Url.startsWith("http")) {
                // 远程下载
                File saveFile = new File(workDir + "tmp.m3u8");
                // The playlist is saved to tmp.m3u8 and read back as text. The value download
                // returns is passed to M3U8.parse as its first argument.
                m3u8 = M3U8.parse(DownloadUtil.download(m3u8Url, header, saveFile.getAbsolutePath(), null), FileUtils.readFileToString(saveFile, "utf-8"));
                saveFile.delete();
            } else {
                // 本地文件
                m3u8 = M3U8.parse("", FileHelper.readText(getService(), ContentUtils.toUri(m3u8Url)));
            }
            saveM3U8(workDir, m3u8Url, m3u8);
        }
        Log.d(logTag, "m3u8加载完成");

        // 是否是加密视频
        if (m3u8.isEncrypted()) {
            String method = m3u8.getEncryptMethod();
            // The method is stored on the plan before it is checked, so an unsupported method is
            // still recorded.
            Plan.updateM3U8EncryptMethod(getTaskId(), method);

            if (!method.equals("AES-128")) {
                throw new UnsupportedOperationException("unsupport " + method + " encrypted m3u8");
            }

            if (!AppManager.getInstance().getConfig().allowEncrypted) {
                throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
            }
        }

        // 下载key和map
        for (int i = 0; i < m3u8.EXT_INF_LIST.size(); i++) {
            ExtInf ts = m3u8.EXT_INF_LIST.get(i);

            // 下载密钥
            if (ts.extXKey != null) {
                // Keys are named by the MD5 of their URI, so segments that share a key share one
                // file, and it is fetched only once.
                File keyFile = new File(workDir + CommonUtils.md5(ts.extXKey.URI) + ".key");
                if (!keyFile.exists()) {
                    try {
                        DownloadUtil.download(ts.extXKey.URI, header, keyFile.getAbsolutePath(), null);
                    } catch (Exception e) {
                        // Only the message is kept. Any key failure aborts resolving, and
                        // startDownloads reports it through onError.
                        throw new IOException("download encrypt key error: " + e.getMessage());
                    }
                }
            }

            // 下载map
            if (ts.extXMap != null) {
                try {
                    File extXMapFile = new File(workDir + ts.extXMap.getFileName());
                    if (!extXMapFile.exists()) {
                        Map<String, String> headers = new HashMap<>();
                        // A fresh map per request, so a Range header never leaks into the caller's
                        // shared header map.
                        headers.putAll(header);

                        if (ts.extXMap.getByteRangeLength() > 0) {
                            // The Range end is inclusive: offset 100 and length 50 give
                            // "bytes=100-149".
                            headers.put("Range", "bytes=" + ts.extXMap.getByteRangeOffset()
                                    + "-" + (ts.extXMap.getByteRangeOffset() + ts.extXMap.getByteRangeLength() - 1));
                        }

                        DownloadUtil.download(ts.extXMap.URI, headers, extXMapFile.getAbsolutePath(), null);
                    }
                } catch (Exception e) {
                    throw new IOException("download ext-x-map error: " + e.getMessage());
                }
            }
        }

        // 返回分片任务
        List<SegmentTask> list = new LinkedList<>();
        for (int i = 0; i < m3u8.EXT_INF_LIST.size(); i++) {
            ExtInf ts = m3u8.EXT_INF_LIST.get(i);
            // Each segment gets its own header copy, because byte-range segments add a different
            // Range header.
            Map<String, String> headers = new HashMap<>();
            headers.putAll(header);

            if (ts.getByteRangeLength() > 0) {
                headers.put("Range", "bytes=" + ts.getByteRangeOffset()
                        + "-" + (ts.getByteRangeOffset() + ts.getByteRangeLength() - 1));
            }

            String targetFile = workDir + ts.getFileName();
            Log.d(logTag, "目标文件:" + targetFile);

            list.add(new SegmentTask(this, ts, headers, targetFile));
        }

        return list;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    private void startDownloads(final Plan plan) {
        try {
            // 可能包含m3u8文件和字幕
            List<SegmentTask> tasks = new LinkedList<>();

            // May be null for a plain media playlist. The loop below only reads it inside the null
            // check.
            M3U8ResolutionInfo resolutionInfo = plan.getExtralM3U8ResolutionInfo();

            // m3u8文件
            M3U8 m3u8 = loadM3U8(workDir, plan.url);
            // Expects the playlist for plan.url to be cached already; loadM3U8 returns null when
            // it is not.
            if (m3u8.isMaster()) {
                tasks.addAll(resolveSegments(resolutionInfo.videoUrl, plan.getHeader()));
            } else {
                tasks.addAll(resolveSegments(plan.url, plan.getHeader()));
            }

            // 如果是M3U8格式，并且有分开的音频，将它的URL加入
            if (resolutionInfo != null) {
                if (resolutionInfo.audio != null) {
                    // An audio rendition with no URI adds nothing, because resolveSegments returns
                    // an empty list for it.
                    tasks.addAll(resolveSegments(resolutionInfo.audio.URI, plan.getHeader()));
                }

                // 如果有字幕，将它的URL加入
                for (ExtXMedia subtitle : resolutionInfo.subtitleList) {
                    tasks.addAll(resolveSegments(subtitle.URI, plan.getHeader()));
                }
            }

            // 保存分片数
            setTotalTasks(tasks.size());
            // 初始化线程池
            executor = Executors.newFixedThreadPool(AppManager.getInstance().getConfig().downloadThreads);
            // 提交下载任务
            for (SegmentTask task : tasks) {
                // A segment file appears under its target name only after a full download, map
                // prepend and decrypt, so an existing file means the segment is done.
                if (new File(task.targetPath).exists()) {
                    finishedSegments.add(task);
                    Log.d(logTag, "下载任务已完成:" + task.segment.url);
                } else {
                    executor.submit(task);
                    Log.d(logTag, "提交下载任务:" + task.segment.url);
                }
            }

            // 监控进度
            monitoring = true;
            Thread thread = new Thread(this::monitorSpeed);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            Log.d(logTag, "监控下载开始");

            // Covers the case where nothing was submitted, or every task finished before this
            // point.
            mergeWhenComplete();
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }

        totalTasks = 0;
        downloadedBytes = 0;
        finishedSegments.clear();
        merged = false;
        // 异步启动
        new Thread(() -> startDownloads(plan)).start();
    }

    @Override
    public synchronized void stop() {
        monitoring = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private synchronized void handleSegmentResult(final SegmentTask segmentTask, boolean success) {
        if (success) {
            // 完成了提交任务
            finishedSegments.add(segmentTask);
            mergeWhenComplete();
        } else {
            // 失败，重新提交 (SegmentTask fails the task after MAX_TRIES)
            if (executor != null) {
                executor.submit(segmentTask);
            }
        }
    }

    /**
     * Returns null when no cache file exists for this URL. Otherwise it returns the playlist
     * stored by saveM3U8.
     */
    public final static M3U8 loadM3U8(String workDir, String m3u8Url) throws IOException {
        final File saveFile = new File(workDir + CommonUtils.md5(m3u8Url) + ".json");
        if (!saveFile.exists()) {
            return null;
        }

        String content = FileUtils.readFileToString(saveFile, "utf-8");
        return JSON.parseObject(content, M3U8.class);
    }

    public final static void saveM3U8(String workDir, String m3u8Url, M3U8 m3u8) throws IOException {
        // With no URL, the playlist's own m3u8Url names the cache file.
        if (StringUtils.isEmpty(m3u8Url)) {
            m3u8Url = m3u8.m3u8Url;
        }

        final File saveFile = new File(workDir + CommonUtils.md5(m3u8Url) + ".json");
        String content = JSON.toJSONString(m3u8);
        FileUtils.writeStringToFile(saveFile, content, "utf-8");
    }

    private static class SegmentTask implements Runnable {
        private static final int MAX_TRIES = 5;
        private int failures;
        private M3u8Downloader owner;
        private ExtInf segment;
        private Map<String, String> headers;
        private String targetPath;

        public SegmentTask(M3u8Downloader owner, ExtInf segment,  Map<String, String> header, String targetPath) {
            this.owner = owner;
            this.segment = segment;
            this.headers = header;
            this.targetPath = targetPath;
        }

        private void onBytesRead(Long bytes) {
            owner.addDownloadedBytes(bytes);
        }

        @Override
        public void run() {
            // Data goes to a temporary name first, so a partial download never passes the
            // existence check startDownloads uses for resuming.
            File file = new File(targetPath + "_downloading");
            FileHelper.resetFile(file);

            try {
                DownloadUtil.download(segment.url, headers, file.getAbsolutePath(), this::onBytesRead);

                // 如果有map，先合并
                if (segment.extXMap != null) {
                    // The map file was fetched into workDir by resolveSegments. Its bytes are
                    // written first and the segment is appended, giving a self-contained segment.
                    File extXMapFile = new File(file.getParent() + "/" + segment.extXMap.getFileName());
                    if (extXMapFile.exists()) {
                        File mergedFile = new File(targetPath + "_map_merge");
                        FileHelper.resetFile(mergedFile);
                        FileUtils.writeByteArrayToFile(mergedFile, FileUtils.readFileToByteArray(extXMapFile), false);
                        FileUtils.writeByteArrayToFile(mergedFile, FileUtils.readFileToByteArray(file), true);
                        file.delete();
                        mergedFile.renameTo(file);
                    }
                }

                // 检查是否需要解密
                if (segment.extXKey != null) {
                    // Decryption writes the final target from the temporary file, which is then
                    // removed. Unencrypted data is renamed into place instead.
                    AppManager.getInstance().decrypt(file, new File(targetPath), segment.extXKey);
                    file.delete();
                } else {
                    file.renameTo(new File(targetPath));
                }

                // 报告成功信号
                owner.handleSegmentResult(this, true);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ProtocolException) {
                    // ProtocolException视为成功
                    owner.handleSegmentResult(this, true);
                } else if (++failures >= MAX_TRIES) {
                    // A segment that keeps failing, such as a 404, fails the whole task. Off the
                    // pool, as stopping the pool interrupts this thread.
                    new Thread(() -> owner.onError(e)).start();
                } else {
                    // 报告失败信号
                    owner.handleSegmentResult(this, false);
                }
            }
        }
    }
}
