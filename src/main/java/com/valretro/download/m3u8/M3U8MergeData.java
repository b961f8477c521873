package com.valretro.download.m3u8;

import com.valretro.download.core.Plan;

import java.io.File;
import java.util.List;

/**
 * Input of M3U8Merger: the local playlist to merge (video.m3u8, or stream.m3u8 with a separate
 * audio playlist) and the local subtitle playlists, null when there are none.
 */
public class M3U8MergeData {
    public Plan plan;
    public File m3u8File;
    public List<File> subtitleFileList;
}
