/*
 * Reads one SegmentURL element, resolving its media attribute against the inherited path with
 * CommonUtils.resolveUrl and keeping mediaRange as raw text; Mpd.getMediaList reads the media
 * values.
 */
package com.valretro.download.mpd;

import app.util.CommonUtils;

import java.io.Serializable;

import org.dom4j.Element;

public class SegmentURL implements Serializable
{
    public String media;

    //字节范围{firstbyteoffset}-{lastbyteoffset}
    public String mediaRange;

    public static SegmentURL parse(String mpdPath,Element segmentUrlElement) {
        SegmentURL segmentURL = new SegmentURL();
        segmentURL.mediaRange=segmentUrlElement.attributeValue("mediaRange");

        String mediaUrl;
        mediaUrl=segmentUrlElement.attributeValue("media");
        mediaUrl=CommonUtils.resolveUrl(mpdPath,mediaUrl);
        segmentURL.media=mediaUrl;
        return segmentURL;
    }
}
