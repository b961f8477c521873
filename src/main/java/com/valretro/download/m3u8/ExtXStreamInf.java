/*
 * Holds one master-playlist variant as raw attribute strings plus its resolved url, and builds a
 * short label for picking it.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * #EXT-X-STREAM-INF variant of a master playlist; url is the absolute variant playlist url.
 */
public class ExtXStreamInf implements Serializable {
    public String BANDWIDTH;
    public String CODECS;
    public String RESOLUTION;
    public String AUDIO;
    public String SUBTITLES;
    public String url;

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        // Joins the present values in this order: RESOLUTION 1280x720 and BANDWIDTH 800000 give
        // "1280x720 800000"; with none set the label is "unknown".
        StringBuilder summary = new StringBuilder();
        if (StringUtils.isNotEmpty(RESOLUTION)) {
            summary.append(RESOLUTION).append(" ");
        }
        if (StringUtils.isNotEmpty(BANDWIDTH)) {
            summary.append(BANDWIDTH).append(" ");
        }
        if (StringUtils.isNotEmpty(CODECS)) {
            summary.append(CODECS).append(" ");
        }
        return summary.length() == 0 ? "unknown" : summary.toString().trim();
    }
}
