package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;

import app.util.DownloadUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Type 6: records a live DASH stream. The manifest is fetched again every minimumUpdatePeriod and
 * the new segments of the chosen representations are downloaded; the names recorded so far are
 * kept in "mpd_live.json" so a restart continues and a later merge finds them. Recording ends
 * with finishLive, when the manifest turns static, or, with auto end on, after no new segment for
 * the live timeout.
 */
public final class MpdLiveTask extends LiveTask {
    private static final String TAG = "MpdLiveTask";
    private static final String RECORD_FILE = "mpd_live.json";

    public MpdLiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Segment file names per track, in recording order.
     */
    public static class Record {
        public List<String> video = new ArrayList<>();
        public List<String> audio = new ArrayList<>();
    }

    public static MPDMergeData buildMergeData(long taskId, String taskDir) throws IOException {
        MPDMergeData mergeData = new MPDMergeData();
        mergeData.plan = Plan.getPlan(taskId);
        Record record = loadRecord(taskDir);
        for (String name : record.video) {
            mergeData.videoFileList.add(new File(taskDir + name));
        }
        for (String name : record.audio) {
            mergeData.audioFileList.add(new File(taskDir + name));
        }
        return mergeData;
    }

    private static Record loadRecord(String taskDir) throws IOException {
        File file = new File(taskDir + RECORD_FILE);
        return file.exists() ? JSON.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8), Record.class) : new Record();
    }

    @Override
    protected void record(Plan plan) {
        try {
            Mpd mpd = Mpd.readMpdFromFile(workDir, plan.url);
            MPDResolutionInfo info = plan.getExtralMPDResolutionInfo();
            Map<String, String> header = plan.getHeader();
            Record record = loadRecord(workDir);
            Set<String> known = new HashSet<>(record.video);
            known.addAll(record.audio);
            long[] bytes = {0};

            startClocks();
            boolean first = true;
            while (!stopped && !finishing) {
                // The cached manifest first, then the one on the server at each poll.
                if (!first) {
                    File saveFile = new File(workDir + "tmp.mpd");
                    String finalUrl = DownloadUtil.download(plan.url, header, saveFile.getAbsolutePath(), null);
                    mpd = Mpd.parse(finalUrl, FileUtils.readFileToString(saveFile, StandardCharsets.UTF_8));
                }
                first = false;
                if (mpd.isEncrypted()) {
                    throw new UnsupportedOperationException("DRM protected mpd is not supported");
                }
                for (String type : new String[]{AdaptationSet.ContentType_Video, AdaptationSet.ContentType_Audio}) {
                    String id = AdaptationSet.ContentType_Video.equals(type) ? info.videoRepresentationId : info.audioRepresentationId;
                    List<String> names = AdaptationSet.ContentType_Video.equals(type) ? record.video : record.audio;
                    for (MediaInfo mediaInfo : mpd.getMediaList(id, type)) {
                        if (stopped || finishing) {
                            break;
                        }
                        String name = MpdDownloader.fileName(mediaInfo.getMediaUrl());
                        if (known.contains(name)) {
                            continue;
                        }
                        known.add(name);
                        try {
                            MpdDownloader.downloadMedia(mediaInfo.getMediaUrl(), header, new File(workDir + name),
                                    n -> bytes[0] += n);
                        } catch (IOException e) {
                            // A segment that already left the live window is skipped.
                            Log.w(TAG, "segment skipped: " + mediaInfo.getMediaUrl() + ": " + e.getMessage());
                            continue;
                        }
                        names.add(name);
                        FileUtils.writeStringToFile(new File(workDir + RECORD_FILE), JSON.toJSONString(record), StandardCharsets.UTF_8);
                        lastDataTime = System.currentTimeMillis();
                    }
                }

                long now = System.currentTimeMillis();
                showSegments(record.video.size() + record.audio.size(), bytes[0], now);

                // A manifest that turned static has no more segments coming.
                if (!mpd.isLive()) {
                    break;
                }
                if (!keepRecording(now, Math.max(1, mpd.getMinimumUpdatePeriodSecond()) * 1000L)) {
                    break;
                }
            }
            if (stopped) {
                return;
            }
            progressInfo.setSpeed(0);
            saveMPDData(buildMergeData(getTaskId(), workDir));
        } catch (Exception e) {
            onError(e);
        }
    }
}
