package com.valretro.download.core;

import com.valretro.download.component.DownloadService;

/**
 * Type 8: records a live MPEG-TS stream until it is finished, then remuxes it into the plan's
 * file.
 */
public final class TsLiveTask extends StreamLiveTask {
    public TsLiveTask(DownloadService service, long taskId) {
        super(service, taskId, "ts");
    }
}
