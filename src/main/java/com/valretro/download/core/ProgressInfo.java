package com.valretro.download.core;

/**
 * Progress of a running downloader: percent, the text the task row shows and the speed in bytes
 * per second.
 */
public class ProgressInfo {
    private int progress;
    private String progressText;
    private long speed;

    public synchronized void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }

    public synchronized void setSpeed(long speed) {
        this.speed = speed;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized String getProgressText() {
        return progressText;
    }

    public synchronized long getSpeed() {
        return speed;
    }
}
