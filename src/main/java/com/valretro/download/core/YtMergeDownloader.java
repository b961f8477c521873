/*
 * Downloads an audio stream and an optional video stream with YtDownloader, then uses FFmpeg to
 * produce one output file and sets it as the plan's target. start runs downloadAndMerge on one
 * thread and monitorProgress on another. These share the two downloader fields, which stop cancels
 * and clears. With no video URL, the audio is converted to audio_full.mp3; otherwise both streams
 * are muxed into video_full.mp4.
 */
package com.valretro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader;
import com.valretro.download.yt.YtResolutionInfo;

import app.util.FileHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class YtMergeDownloader extends AbstractDownloader {
    private static final String logTag = "YtMergeDownloader";

    private ProgressInfo progressInfo = new ProgressInfo();

    private volatile YtDownloader audioDownloader, videoDownloader;
    /**
     * 512 * 1024 = 524,288, passed to each YtDownloader.
     */
    private long bufferSize = 512 * 1024;
    private volatile boolean monitoring = false;

    public YtMergeDownloader(DownloadService service, long taskId) {
        super(service, taskId);

        workDir = AbstractDownloader.createWorkDir(getService(), taskId);
    }

    /**
     * Steps run in order on this thread: audio download, optional video download, stop, then the
     * FFmpeg step. stop here ends monitoring and cancels and clears both downloaders before the
     * merge.
     */
    private void downloadAndMerge(final Plan plan) {
        try {
            YtResolutionInfo resolutionInfo = plan.getExtralYtResolutionInfo();

            // 下载音频
            File audioFile = new File(workDir + "audio.mp4");
            FileHelper.resetFile(audioFile);
            audioDownloader = new YtDownloader(resolutionInfo.audioUrl, null, workDir + "audio", audioFile.getAbsolutePath(), bufferSize);
            audioDownloader.start();

            // 下载视频
            File videoFile = null;
            if (StringUtils.isNotEmpty(resolutionInfo.videoUrl)) {
                videoFile = new File(workDir + "video.mp4");
                FileHelper.resetFile(videoFile);
                videoDownloader = new YtDownloader(resolutionInfo.videoUrl, null, workDir + "video", videoFile.getAbsolutePath(), bufferSize);
                videoDownloader.start();
            }

            stop();

            // 合并
            Plan.updateStatus(getTaskId(), "Merging");
            File outFile;
            if (videoFile == null) {
                outFile = new File(workDir + "audio_full.mp3");
                FileHelper.resetFile(outFile);
                StringBuilder cmdBuilder = new StringBuilder();
                // The .mp3 extension of the output path makes FFmpeg encode to that format. -ab
                // 320k asks for a 320 kbit/s audio bitrate when boostAudio is set.
                cmdBuilder.append(" -i ").append(audioFile.getAbsolutePath());

                if (resolutionInfo.boostAudio) {
                    cmdBuilder.append(" -ab 320k");
                }

                cmdBuilder.append(" ").append(outFile.getAbsolutePath());

                // 调用FFmpeg进行转换
                Log.d(logTag, "执行cmd: " + cmdBuilder.toString());
                if (FFmpeg.execute(cmdBuilder.toString()) != 0) {
                    throw new IOException("merge failed");
                }

                // 删除临时的文件
                FileHelper.resetFile(audioFile);
            } else {
                outFile = new File(workDir + "video_full.mp4");
                FileHelper.resetFile(outFile);
                StringBuilder cmdBuilder = new StringBuilder();
                cmdBuilder.append("-i ").append(videoFile.getAbsolutePath());
                cmdBuilder.append(" -i ").append(audioFile.getAbsolutePath());
                // -c copy puts the existing video and audio streams into one mp4 without
                // re-encoding them.
                cmdBuilder.append(" -c copy ");
                cmdBuilder.append(outFile.getAbsolutePath());
                // 调用FFmpeg进行合并
                Log.d(logTag, "执行cmd: " + cmdBuilder.toString());
                if (FFmpeg.execute(cmdBuilder.toString()) != 0) {
                    throw new IOException("merge failed");
                }

                // 删除临时的文件
                FileHelper.resetFile(audioFile);
                FileHelper.resetFile(videoFile);
            }

            // The output becomes the plan's target only after FFmpeg succeeds; a nonzero exit code
            // or any exception goes to onError instead, and the downloaded tracks stay.
            DocumentFile df = AbstractDownloader.toDocumentFile(getService(), plan, outFile);
            Plan.updateTarget(getTaskId(), df);
            onComplete();
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Sums the segment counts of both downloaders every 1.5 s. For example, audio at 10/40 and
     * video at 5/60 show "15/100".
     */
    private void monitorProgress() {
        while (monitoring) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(logTag, "监控下载被中断");
                monitoring = false;
                break;
            }

            int totalTask = 0, finishedTask = 0;
            // stop() may clear the fields at any time, so each is read once.
            YtDownloader audio = audioDownloader, video = videoDownloader;
            if (audio != null) {
                totalTask += audio.getTotalCount();
                finishedTask += audio.getFinishedCount();
                progressInfo.setSpeed(audio.getProgress().getSpeed());
            }
            if (video != null) {
                totalTask += video.getTotalCount();
                finishedTask += video.getFinishedCount();
                // When both downloaders exist, the video speed replaces the audio speed, so the
                // shown speed is the video's alone.
                progressInfo.setSpeed(video.getProgress().getSpeed());
            }

            // The percent stays 0; only the count text shows progress.
            progressInfo.setProgress(0, finishedTask + "/" + totalTask);
            notifyTaskChanged();
        }

        Log.d(logTag, "监控下载停止");
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }

        new Thread(() -> downloadAndMerge(plan)).start();

        // 监控
        monitoring = true;
        Thread thread = new Thread(this::monitorProgress);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        Log.d(logTag, "监控下载开始");
    }

    @Override
    public synchronized void stop() {
        monitoring = false;

        if (audioDownloader != null) {
            audioDownloader.cancel();
            audioDownloader = null;
        }
        if (videoDownloader != null) {
            videoDownloader.cancel();
            videoDownloader = null;
        }
    }
}
