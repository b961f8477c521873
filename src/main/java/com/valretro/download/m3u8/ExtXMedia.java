package com.valretro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * #EXT-X-MEDIA rendition (audio, subtitles...). Fields carry the attribute names, "-" written as
 * "_"; URI is absolute, or null when the rendition is inside the variant stream.
 */
public class ExtXMedia implements Serializable {
    public String TYPE;
    public String GROUP_ID;
    public String NAME;
    public String LANGUAGE;
    public String URI;
    public String CHANNELS;

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        StringBuilder summary = new StringBuilder();
        if (StringUtils.isNotEmpty(NAME)) {
            summary.append(NAME).append(" ");
        }
        if (StringUtils.isNotEmpty(LANGUAGE)) {
            summary.append(LANGUAGE).append(" ");
        }
        if (StringUtils.isNotEmpty(CHANNELS)) {
            summary.append(CHANNELS).append("ch ");
        }
        if (StringUtils.isEmpty(URI)) {
            summary.append("(in video) ");
        }
        return summary.length() == 0 ? "unknown" : summary.toString().trim();
    }
}
