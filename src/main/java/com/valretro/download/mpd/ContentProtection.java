package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A ContentProtection element of an AdaptationSet; its presence marks the manifest as DRM
 * protected.
 */
public class ContentProtection implements Serializable {
    public String schemeIdUri;
    public String value;
    public String default_KID;

    public static ContentProtection parse(Element element) {
        ContentProtection contentProtection = new ContentProtection();
        contentProtection.schemeIdUri = element.attributeValue("schemeIdUri");
        contentProtection.value = element.attributeValue("value");
        contentProtection.default_KID = element.attributeValue("default_KID");
        return contentProtection;
    }
}
