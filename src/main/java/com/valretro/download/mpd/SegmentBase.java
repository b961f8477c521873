package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A representation served as one whole file: media is its resolved BaseURL.
 */
public class SegmentBase implements Serializable {
    public String media;
    public String indexRange;
    public Initialization initialization;

    public static SegmentBase parse(String path, Element element) {
        SegmentBase segmentBase = new SegmentBase();
        segmentBase.media = path;
        segmentBase.indexRange = element.attributeValue("indexRange");
        Element initializationElem = element.element("Initialization");
        if (initializationElem != null && initializationElem.attributeValue("sourceURL") != null) {
            segmentBase.initialization = Initialization.parse(path, initializationElem);
        }
        return segmentBase;
    }
}
