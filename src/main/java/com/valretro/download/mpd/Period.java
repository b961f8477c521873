/*
 * Builds the single Period used by Mpd. It records the duration, resolves its BaseURL, parses
 * every AdaptationSet child, and keeps only those that have at least one representation and a
 * contentType of video or audio. getDurationSecond depends on the mpd back-link, which parse sets
 * and Mpd.readMpdFromFile restores.
 */
package com.valretro.download.mpd;

import app.util.CommonUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import annotation.SerializeOption;
import binding.Binder;

public class Period implements Serializable
{
    public String duration;

    public List<AdaptationSet> adaptationSetList=new LinkedList<>();

    @SerializeOption(serialize = false)
    public Mpd mpd;

    public static Period parse(Mpd mpd,String baseUrl,Element periodElement)
    {
        Period period = new Period();
        period.mpd=mpd;

        period.duration=periodElement.attributeValue("duration");

        String path=baseUrl;

        Element baseUrlElem = periodElement.element("BaseURL");
        if(baseUrlElem!=null)
            path = CommonUtils.resolveUrl(baseUrl,baseUrlElem.getText());

        List<Element> adaptationSetElements = periodElement.elements("AdaptationSet");
        for (Element adaptationSetElement : adaptationSetElements)
        {
            AdaptationSet adaptationSet = AdaptationSet.parse(period, path, adaptationSetElement);
            // Sets with no usable representation, or with any type other than video or audio, are
            // dropped here.
            if(adaptationSet.representationList.isEmpty())
                continue;

            if(AdaptationSet.ContentType_Video.equals(adaptationSet.contentType)
                    || AdaptationSet.ContentType_Audio.equals(adaptationSet.contentType)
            )
                period.adaptationSetList.add(adaptationSet);
        }
        return period;
    }

    @SerializeOption(serialize = false)
    public double getDurationSecond() {
        String durationStr=duration;
        // Without its own duration the period borrows the manifest's mediaPresentationDuration;
        // SegmentTemplate.parse uses this value to count segments.
        if(StringUtils.isEmpty(duration))
            durationStr=mpd.mediaPresentationDuration;

        return Binder.parseDuration(durationStr);
    }
}
