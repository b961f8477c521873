package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A ContentProtection element of an AdaptationSet. Only its presence is used: it marks the
 * manifest as DRM protected.
 */
public class ContentProtection implements Serializable {

    public static ContentProtection parse(Element element) {
        return new ContentProtection();
    }
}
