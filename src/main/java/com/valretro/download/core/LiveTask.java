package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;

import app.util.CommonUtils;

import helper.ListHelper;

/**
 * What the live recordings share: record(plan) runs on a thread of its own until stop() (the
 * recording is left as it is) or finishLive() (what was recorded becomes the plan's file), the
 * wait between polls that both wake, the task's auto end and the progress of a recording.
 */
abstract class LiveTask extends AbstractDownloader {
    protected final ProgressInfo progressInfo = new ProgressInfo();
    protected volatile boolean stopped;
    protected volatile boolean finishing;
    // Woken by finishLive and stop (and by a stream recording when it ends). Threads that use
    // the database are not interrupted: an interrupt breaks its file lock.
    protected final Object pause = new Object();
    // When the last new data (a segment, or bytes of a stream) came; auto end counts from it.
    protected volatile long lastDataTime;
    // Time and byte count of the last showSegments.
    private long lastTick;
    private long lastBytes;

    LiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    protected abstract void record(Plan plan);

    @Override
    public synchronized void start() {
        startWithPlan(() -> {
            stopped = false;
            finishing = false;
        }, this::record);
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        wake();
    }

    /**
     * Stops recording; what was recorded is turned into the plan's file.
     */
    public void finishLive() {
        finishing = true;
        wake();
    }

    /**
     * Wakes the recording after stop or finishLive.
     */
    protected void wake() {
        synchronized (pause) {
            pause.notifyAll();
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    /**
     * Waits millis before the next poll, unless stop or finishLive came first; false when the
     * thread was interrupted.
     */
    protected boolean waitForNextPoll(long millis) {
        synchronized (pause) {
            if (!stopped && !finishing) {
                try {
                    pause.wait(millis);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Between two polls: false when auto end is due, else waits millis and tells whether the
     * wait was not interrupted.
     */
    protected boolean keepRecording(long now, long millis) {
        if (isAutoEndDue(now)) {
            Log.d(getClass().getSimpleName(), "no new data within the live timeout, finishing");
            return false;
        }
        return waitForNextPoll(millis);
    }

    /**
     * True when the task's auto end is on and no new data came for the live timeout.
     */
    protected boolean isAutoEndDue(long now) {
        Plan current = Plan.getPlan(getTaskId());
        return current != null && current.liveAutoEnd == 1
                && now - lastDataTime > ListHelper.getInstance().getConfig().liveTimeout;
    }

    /**
     * A recording of segments begins: the live timeout and the speed count from now.
     */
    protected void startClocks() {
        lastDataTime = System.currentTimeMillis();
        lastTick = System.currentTimeMillis();
        lastBytes = 0;
    }

    /**
     * Shows the segments and bytes recorded so far with the speed since the last call, and
     * stores them.
     */
    protected void showSegments(int segments, long bytes, long now) {
        progressInfo.setSpeed(now > lastTick ? (bytes - lastBytes) * 1000 / (now - lastTick) : 0);
        progressInfo.setProgress(0, segments + " segments, " + CommonUtils.formatFileSize(bytes));
        lastTick = now;
        lastBytes = bytes;
        notifyTaskChanged();
    }
}
