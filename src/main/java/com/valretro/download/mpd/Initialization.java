/*
 * Holds an initialization segment read from an Initialization element: sourceURL is passed through
 * CommonUtils.resolveUrl against the given path, and range keeps the raw attribute text.
 */
package com.valretro.download.mpd;

import app.util.CommonUtils;

import java.io.Serializable;

import org.dom4j.Element;

public class Initialization implements Serializable
{
    public String sourceURL;
    //在sourceURL中媒体表示初始化范围为字节范围
    public String range;

    public static Initialization parse(String mpdPath,Element initializationElement) {
        Initialization initialization=new Initialization();
        initialization.range=initializationElement.attributeValue("range");
        initialization.sourceURL=CommonUtils.resolveUrl(mpdPath,initializationElement.attributeValue("sourceURL"));
        return initialization;
    }
}
