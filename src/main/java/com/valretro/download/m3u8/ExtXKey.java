package com.valretro.download.m3u8;

import java.io.Serializable;

/**
 * #EXT-X-KEY of one segment. IV is the explicit IV attribute or, when the playlist gives none,
 * the segment's media sequence number as a 128-bit hex value, so decrypting needs nothing else.
 */
public class ExtXKey implements Serializable {
    public String METHOD;
    public String URI;
    public String IV;

    public ExtXKey copy() {
        ExtXKey key = new ExtXKey();
        key.METHOD = METHOD;
        key.URI = URI;
        key.IV = IV;
        return key;
    }
}
