package com.valretro.download.mpd;

import com.valretro.download.core.Plan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Input of MPDMerger: the downloaded pieces of each track in playing order (init section first).
 * A track whose list is empty is left out.
 */
public class MPDMergeData {
    public Plan plan;
    public List<File> videoFileList = new ArrayList<>();
    public List<File> audioFileList = new ArrayList<>();
}
