/*
 * Builds one adaptation set from its XML element. It hands the element to Binder.bindAttributes,
 * collects the ContentProtection children, works out the base path for its Representation
 * children, keeps each one that parses to non-null, orders them by height and infers contentType
 * when none is set. The Period passed in is kept as a back-link that is not serialized.
 * Representation.parse reads width, height and frameRate from this object as fallbacks, so binding
 * must happen before the representations are parsed.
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

public class AdaptationSet implements Serializable
{
    /**
     * Period compares contentType against these two values and keeps only sets that equal one of
     * them.
     */
    public static final String ContentType_Audio = "audio";
    public static final String ContentType_Video = "video";

    public String height;
    public String width;
    public String frameRate;
    public String maxWidth;
    public String maxHeight;
    public String mimeType;
    public String par;
    public String sar;
    public String startWithSAP;
    public String codecs;
    public String contentType;
    public String audioSamplingRate;
    public String lang;

    public List<ContentProtection> contentProtectionList=new LinkedList<>();

    public List<Representation> representationList=new LinkedList<>();

    /**
     * Set by parse and left out of JSON; Mpd.readMpdFromFile restores it after reading the cache.
     */
    @SerializeOption(serialize = false)
    public Period period;

    public static AdaptationSet parse(Period period,String baseUrl,Element adaptationSetElement) {
        String path=baseUrl;

        AdaptationSet adaptationSet=new AdaptationSet();
        adaptationSet.period=period;

        Binder.bindAttributes(adaptationSet,adaptationSetElement);

        List<Element> contentProtections=adaptationSetElement.elements("ContentProtection");
        for(Element contentProtectionElement:contentProtections)
        {
            ContentProtection contentProtection=ContentProtection.parse(contentProtectionElement);
            adaptationSet.contentProtectionList.add(contentProtection);
        }

        // A BaseURL child replaces the inherited base for this set's representations only; without
        // one they use baseUrl unchanged.
        Element baseUrlElem=adaptationSetElement.element("BaseURL");
        if(baseUrlElem!=null)
            path= CommonUtils.resolveUrl(baseUrl,baseUrlElem.getText());

        List<Element> representations=adaptationSetElement.elements("Representation");
        for(Element representationElement:representations)
        {
            Representation representation=Representation.parse(adaptationSet,path,representationElement);
            // Representation.parse returns null when it finds no segment description, so such
            // entries are dropped here.
            if(representation!=null)
                adaptationSet.representationList.add(representation);
        }
        //按分辨率从高到低排序
        adaptationSet.representationList.sort((o1, o2) -> {
            String height1=o1.height;
            String height2 = o2.height;

            // A missing height on either side compares as equal to anything.
            if(height1==null || height2==null)
                return 0;

            int h1,h2;
            try
            {
                // Heights must be whole numbers; a value such as "720p" fails to parse, prints its
                // trace and compares as equal.
                h1=Integer.parseInt(height1);
                h2=Integer.parseInt(height2);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
            // The order is reversed so larger heights come first: 1080 against 720 returns -1,
            // which places the 1080 entry earlier.
            if(h1>h2)
                return -1;

            else if(h1<h2)
                return 1;

            return 0;
        });

        //补充contentType
        if(StringUtils.isEmpty(adaptationSet.contentType) && adaptationSet.mimeType!=null)
        {
            // Both checks run in turn, so a mimeType containing both prefixes ends as audio, while
            // "video/mp4" gives video.
            String mimeType=adaptationSet.mimeType;

            if(mimeType.contains("video/"))
                adaptationSet.contentType=ContentType_Video;

            if(mimeType.contains("audio/"))
                adaptationSet.contentType=ContentType_Audio;
        }

        // This is the fallback when the set itself gave no type. The first representation that
        // gives any hint decides, checking its mimeType, then audioSamplingRate, then a width
        // together with a height. Because the list is already sorted, the tallest entry is
        // examined first.
        if(StringUtils.isEmpty(adaptationSet.contentType))
        {
            for(Representation representation:adaptationSet.representationList)
            {
                String mimeType=representation.mimeType;
                if(mimeType!=null)
                {
                    if(mimeType.contains("video/"))
                    {
                        adaptationSet.contentType= ContentType_Video;
                        break;
                    }

                    if(mimeType.contains("audio/"))
                    {
                        adaptationSet.contentType= ContentType_Audio;
                        break;
                    }
                }

                if(StringUtils.isNotEmpty(representation.audioSamplingRate))
                {
                    adaptationSet.contentType= ContentType_Audio;
                    break;
                }

                if(StringUtils.isNotEmpty(representation.width) && StringUtils.isNotEmpty(representation.height))
                {
                    adaptationSet.contentType= ContentType_Video;
                    break;
                }
            }
        }

        return adaptationSet;
    }
}
