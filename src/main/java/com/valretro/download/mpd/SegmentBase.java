package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A representation served as one whole file: media is its resolved BaseURL.
 */
public class SegmentBase implements Serializable {
    public String media;

    public static SegmentBase parse(String path, Element element) {
        SegmentBase segmentBase = new SegmentBase();
        segmentBase.media = path;
        return segmentBase;
    }
}
