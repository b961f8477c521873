package com.valretro.download.core;

import com.valretro.download.component.DownloadService;

/**
 * Type 7: records a live FLV stream until it is finished, then remuxes it into the plan's file.
 */
public final class FlvLiveTask extends StreamLiveTask {
    public FlvLiveTask(DownloadService service, long taskId) {
        super(service, taskId, "flv");
    }
}
