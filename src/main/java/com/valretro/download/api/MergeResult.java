package com.valretro.download.api;

/**
 * Outcome of one merge run. On failure the FFmpeg output is in the task's "log" file.
 */
public class MergeResult {
    public boolean success;
    public String message;

    public MergeResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
