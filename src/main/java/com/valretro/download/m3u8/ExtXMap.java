package com.valretro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;

/**
 * #EXT-X-MAP: the init section that is put in front of every following segment.
 */
public class ExtXMap implements Serializable {
    public String URI;
    // Absolute byte range; length 0 means the whole resource.
    public long byteRangeLength;
    public long byteRangeOffset;

    public long getByteRangeLength() {
        return byteRangeLength;
    }

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }

    @JSONField(serialize = false)
    public String getFileName() {
        return "map_" + ExtInf.localName(URI, byteRangeOffset, byteRangeLength);
    }
}
