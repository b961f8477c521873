package com.valretro.download.mpd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * A representation listed segment by segment: an optional Initialization and the SegmentURLs.
 */
public class SegmentList implements Serializable {
    public Initialization initialization;
    public List<SegmentURL> segmentURLList = new ArrayList<>();

    public static SegmentList parse(String path, Element element) {
        SegmentList segmentList = new SegmentList();
        Element initializationElem = element.element("Initialization");
        // An Initialization without sourceURL (a range of the media file) cannot be fetched on
        // its own, since MediaInfo carries no range.
        if (initializationElem != null && initializationElem.attributeValue("sourceURL") != null) {
            segmentList.initialization = Initialization.parse(path, initializationElem);
        }
        for (Element segmentUrlElem : element.elements("SegmentURL")) {
            segmentList.segmentURLList.add(SegmentURL.parse(path, segmentUrlElem));
        }
        return segmentList;
    }
}
