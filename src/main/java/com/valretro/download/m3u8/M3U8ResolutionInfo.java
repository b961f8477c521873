package com.valretro.download.m3u8;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The variant, audio rendition and subtitles picked on the HLS resolution screen.
 */
public class M3U8ResolutionInfo implements Serializable {
    public String videoUrl;
    public String videoBANDWIDTH;
    public String videoCODECS;
    public ExtXMedia audio;
    public List<ExtXMedia> subtitleList = new ArrayList<>();
}
