/*
 * Records a live HLS stream by polling its playlists and downloading each segment not seen before,
 * on the thread LiveTask.start gives record. record first rebuilds, per playlist url, the segments
 * whose files are already in workDir. It then loops: each playlist is downloaded into tmp.m3u8,
 * parsed and checked for encryption, and its new segments go through downloadSegment and fetch.
 * Each one is appended to that playlist's record, which is saved at once; then progress is shown
 * and keepRecording waits. After the loop, unless stopped, the merge data from M3u8Downloader is
 * saved.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import app.AppManager;
import app.util.DownloadUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Type 3: records a live HLS stream (plan.url, plus the chosen audio and subtitle renditions).
 * The playlists are polled and every new segment is downloaded; the segments recorded so far are
 * kept per playlist in the same JSON cache the m3u8 task uses, so a restart continues and the
 * merge is the m3u8 task's. Recording ends with finishLive, with #EXT-X-ENDLIST, or, when the
 * task's auto end is on, after no new segment for the live timeout.
 */
public final class M3U8LiveTask extends LiveTask {
    private static final String TAG = "M3U8LiveTask";

    /**
     * Bytes of segment bodies fetched by this object; init sections are fetched with count false
     * and are not added.
     */
    private long downloadedBytes;

    public M3U8LiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * The per-playlist records written here use M3u8Downloader's cache format, so its builder
     * lists the recorded segment files.
     */
    public static M3U8MergeData buildMergeData(long taskId, String taskDir) throws IOException {
        return M3u8Downloader.buildMergeData(taskId, taskDir);
    }

    @Override
    protected void record(Plan plan) {
        try {
            Map<String, String> header = plan.getHeader();
            // The main playlist comes first, and because records is a LinkedHashMap, each poll
            // visits playlists in this order.
            List<String> urls = new ArrayList<>();
            urls.add(plan.url);
            M3U8ResolutionInfo resolutionInfo = plan.getExtralM3U8ResolutionInfo();
            if (resolutionInfo != null) {
                // An audio rendition without a URI has no playlist of its own to poll, so nothing
                // is added for it.
                if (resolutionInfo.audio != null && StringUtils.isNotEmpty(resolutionInfo.audio.URI)) {
                    urls.add(resolutionInfo.audio.URI);
                }
                for (ExtXMedia subtitle : resolutionInfo.subtitleList) {
                    if (StringUtils.isNotEmpty(subtitle.URI)) {
                        urls.add(subtitle.URI);
                    }
                }
            }

            // What each playlist has recorded so far.
            Map<String, M3U8> records = new LinkedHashMap<>();
            // File names across all playlists, so a name that shows up in two playlists is
            // downloaded and recorded only once, under the first.
            Set<String> known = new HashSet<>();
            int segments = 0;
            for (String url : urls) {
                // With no cached record for this url, an empty one carrying the url is started.
                M3U8 record = M3u8Downloader.loadM3U8(workDir, url);
                if (record == null) {
                    record = new M3U8();
                    record.m3u8Url = url;
                }
                // The playlist cached when the task was added lists segments not fetched yet.
                record.EXT_INF_LIST.removeIf(extInf -> !new File(workDir + extInf.getFileName()).exists());
                // Seeding known with the kept files stops a restart from fetching them again.
                for (ExtInf extInf : record.EXT_INF_LIST) {
                    known.add(extInf.getFileName());
                }
                segments += record.EXT_INF_LIST.size();
                records.put(url, record);
            }

            // Without this, lastDataTime would still be 0 and the first isAutoEndDue check would
            // see the timeout as long passed.
            startClocks();
            while (!stopped && !finishing) {
                // ended starts true and is ANDed with each playlist's endList, so the loop ends
                // only when every playlist has ended; video ended but subtitles still open keeps
                // polling.
                boolean ended = true;
                double targetDuration = 0;
                for (Map.Entry<String, M3U8> entry : records.entrySet()) {
                    // All playlists share this file; each is fully parsed before the next download
                    // overwrites it.
                    File saveFile = new File(workDir + "tmp.m3u8");
                    String finalUrl = DownloadUtil.download(entry.getKey(), header, saveFile.getAbsolutePath(), null);
                    M3U8 playlist = M3U8.parse(finalUrl, FileUtils.readFileToString(saveFile, "utf-8"));
                    // An unsupported or disallowed encryption throws here, ending the recording
                    // through onError.
                    checkEncryption(playlist);
                    M3U8 record = entry.getValue();
                    for (ExtInf extInf : playlist.EXT_INF_LIST) {
                        // Checked per segment so stop or finishLive need not wait for the rest of
                        // a long playlist.
                        if (stopped || finishing) {
                            break;
                        }
                        if (known.contains(extInf.getFileName())) {
                            continue;
                        }
                        // The name is marked before the download, so a segment skipped on failure
                        // is not tried again on later polls.
                        known.add(extInf.getFileName());
                        try {
                            downloadSegment(extInf, header);
                        } catch (IOException e) {
                            // A segment that already left the live window is skipped.
                            Log.w(TAG, "segment skipped: " + extInf.url + ": " + e.getMessage());
                            continue;
                        }
                        // The record is saved after every segment, so it only ever lists segments
                        // whose file was renamed into place, and a stop loses at most the segment
                        // in flight.
                        record.EXT_INF_LIST.add(extInf);
                        // The record keeps the largest target duration any poll reported.
                        record.targetDuration = Math.max(record.targetDuration, playlist.targetDuration);
                        M3u8Downloader.saveM3U8(workDir, entry.getKey(), record);
                        segments++;
                        lastDataTime = System.currentTimeMillis();
                    }
                    ended &= playlist.endList;
                    targetDuration = Math.max(targetDuration, playlist.targetDuration);
                }

                long now = System.currentTimeMillis();
                showSegments(segments, getDownloadedBytes(), now);

                if (ended) {
                    break;
                }
                // The wait is half the largest target duration, at least one second: 6 s gives
                // 3000 ms, 1 s gives 500 and so 1000 ms.
                if (!keepRecording(now, Math.max(1000L, (long) (targetDuration * 1000 / 2)))) {
                    break;
                }
            }
            // A stop leaves the recording as it is; finishLive, an end list or auto end fall
            // through to building the merge data.
            if (stopped) {
                return;
            }
            progressInfo.setSpeed(0);
            saveM3U8Data(buildMergeData(getTaskId(), workDir));
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Both accessors hold the object's lock so the sum read by showSegments and the additions from
     * download callbacks do not interleave.
     */
    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    private synchronized void addDownloadedBytes(long bytes) {
        downloadedBytes += bytes;
    }

    /**
     * Only AES-128 passes, and only when the config's allowEncrypted is set; an unencrypted
     * playlist passes untouched.
     */
    private static void checkEncryption(M3U8 playlist) {
        if (playlist.isEncrypted()) {
            String method = playlist.getEncryptMethod();
            if (!"AES-128".equals(method)) {
                throw new UnsupportedOperationException("unsupport " + method + " encrypted m3u8");
            }
            if (!AppManager.getInstance().getConfig().allowEncrypted) {
                throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
            }
        }
    }

    /**
     * Downloads one segment to its file in workDir, with its init section in front.
     */
    private void downloadSegment(ExtInf extInf, Map<String, String> header) throws IOException {
        // The segment is written under a _downloading name and renamed only when complete, which
        // is why record's file-exists check keeps only whole segments.
        File target = new File(workDir + extInf.getFileName());
        File tmp = new File(target.getAbsolutePath() + "_downloading");
        fetch(extInf.url, header, extInf.getByteRangeOffset(), extInf.getByteRangeLength(), tmp, true);

        // With an EXT-X-MAP, the init section is fetched once into its own file, reused by later
        // segments, and put in front: copied to _map_merge, the segment appended, and the result
        // takes the tmp name.
        if (extInf.extXMap != null) {
            File mapFile = new File(workDir + extInf.extXMap.getFileName());
            if (!mapFile.exists()) {
                fetch(extInf.extXMap.URI, header, extInf.extXMap.getByteRangeOffset(), extInf.extXMap.getByteRangeLength(), mapFile, false);
            }
            File merged = new File(target.getAbsolutePath() + "_map_merge");
            FileUtils.copyFile(mapFile, merged);
            FileUtils.writeByteArrayToFile(merged, FileUtils.readFileToByteArray(tmp), true);
            tmp.delete();
            merged.renameTo(tmp);
        }
        // A failed rename is an IOException, so the caller skips the segment as it does a failed
        // download.
        if (!tmp.renameTo(target)) {
            throw new IOException("can not rename " + tmp);
        }
    }

    /**
     * Downloads url into out; length 0 fetches the whole resource, else the byte range from offset.
     */
    private void fetch(String url, Map<String, String> header, long offset, long length, File out, boolean count) throws IOException {
        // A copy, so the Range of one request never lands in the header map shared by the other
        // fetches.
        Map<String, String> headers = new HashMap<>(header);
        // The range is inclusive: offset 100, length 50 gives bytes=100-149.
        if (length > 0) {
            headers.put("Range", "bytes=" + offset + "-" + (offset + length - 1));
        }
        DownloadUtil.download(url, headers, out.getAbsolutePath(), count ? this::addDownloadedBytes : null);
    }
}
