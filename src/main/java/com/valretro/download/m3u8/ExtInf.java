package com.valretro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import app.util.CommonUtils;

import java.io.Serializable;

/**
 * One media segment: #EXTINF duration, its absolute url, byte range and the key and map that
 * apply to it.
 */
public class ExtInf implements Serializable {
    public double duration;
    public String url;
    public boolean discontinuity;
    // Absolute byte range; length 0 means the whole resource.
    public long byteRangeLength;
    public long byteRangeOffset;
    public ExtXKey extXKey;
    public ExtXMap extXMap;

    public long getByteRangeLength() {
        return byteRangeLength;
    }

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }

    /**
     * Local file name inside the task folder. Video, audio and subtitle segments share that folder
     * and an existing file counts as downloaded, so the name is unique per url and byte range; it
     * keeps the media extension FFmpeg's HLS demuxer looks at.
     */
    @JSONField(serialize = false)
    public String getFileName() {
        return "seg_" + localName(url, byteRangeOffset, byteRangeLength);
    }

    static String localName(String url, long offset, long length) {
        String key = length > 0 ? url + "@" + offset + "-" + length : url;
        String ext = "ts";
        try {
            String name = CommonUtils.getFileName(url);
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{2,5}")) {
                ext = name.substring(dot + 1).toLowerCase();
            }
        } catch (Exception e) {
            // no usable path: keep ".ts"
        }
        return CommonUtils.md5(key) + "." + ext;
    }
}
