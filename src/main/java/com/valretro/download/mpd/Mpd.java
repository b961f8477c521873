/*
 * Parses an MPD manifest into a tree of Mpd, Period, AdaptationSet and Representation objects,
 * caches that tree as JSON under a name derived from the manifest URL, and answers queries over
 * it. parse must have run, or readMpdFromFile must have returned non-null, before the query
 * methods are used, since they walk period.adaptationSetList. Only the first Period element is
 * read. Child-to-parent links are set during parsing and rebuilt after reading the cache.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson2.JSON;

import app.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import annotation.SerializeFilters;
import annotation.SerializeOption;
import binding.Binder;

public class Mpd implements Serializable
{
    public static final String Type_Static = "static";
    public static final String Type_Dynamic = "dynamic";

    public String type;
    //最小刷新间隔
    public String minimumUpdatePeriod;
    public String profiles;
    public String mediaPresentationDuration;

    /**
     * The manifest URL as given, not the BaseURL-resolved path; it also names the cache file.
     */
    public String mpdUrl;

    public Period period;

    // fastjson2 skips the members marked SerializeOption(serialize = false) only once this ran.
    static {
        SerializeFilters.register(Mpd.class, Period.class, AdaptationSet.class, Representation.class, MediaInfo.class);
    }

    public static Mpd parse(String mpdUrl,String mpdContent) throws UnsupportedEncodingException,DocumentException {
        SAXReader reader = new SAXReader();
        //禁用外部实体，防止XXE
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Feature errors are rethrown as DocumentException, so callers handle one exception
            // type for both setup and read failures.
            throw new DocumentException(e.getMessage(), e);
        }
        // The content string is encoded as UTF-8 bytes before being handed to the reader.
        Document document = reader.read(new ByteArrayInputStream(mpdContent.getBytes("utf-8")));
        Element root = document.getRootElement();

        Mpd mpd=new Mpd();
        Binder.bindAttributes(mpd,root);
        mpd.mpdUrl=mpdUrl;

        String mpdPath=mpdUrl;

        // A root BaseURL is resolved against the manifest URL and becomes the base inherited by
        // the Period, AdaptationSet and Representation levels below.
        Element baseUrlElem=root.element("BaseURL");
        if(baseUrlElem!=null)
            mpdPath=CommonUtils.resolveUrl(mpdUrl,baseUrlElem.getText());

        List<Element> periodElements = root.elements("Period");

        // The loop breaks after the first Period, so later ones are ignored, and period stays null
        // when there is none.
        for (Element periodElement : periodElements) {
            mpd.period=Period.parse(mpd,mpdPath,periodElement);
            break;
        }

        return mpd;
    }

    public static Mpd readMpdFromFile(String cacheMpdDir,String mpdUrl) throws IOException {
        // The cache name is the MD5 of the URL plus ".json", appended directly to cacheMpdDir, so
        // the directory string must end with a separator; writeMpd2File uses the same rule.
        String cacheMpdPath = cacheMpdDir + CommonUtils.md5(mpdUrl) +".json";
        File cacheMpdFile=new File(cacheMpdPath);
        // A missing file returns null rather than throwing, meaning nothing is cached yet.
        if(!cacheMpdFile.exists())
            return null;

        String cacheMpdContent= FileUtils.readFileToString(cacheMpdFile,"utf-8");
        Mpd mpd=JSON.parseObject(cacheMpdContent,Mpd.class);
        // the back-links are not serialized
        mpd.period.mpd=mpd;

        //fix AdaptationSet
        for(AdaptationSet adaptationSet:mpd.period.adaptationSetList)
        {
            // Each set is re-linked to the period and each representation to its set; a set whose
            // representationList reads back as null is skipped.
            adaptationSet.period=mpd.period;
            if(adaptationSet.representationList==null)
                continue;

            adaptationSet.representationList.forEach(representation -> representation.adaptationSet=adaptationSet);
        }
        return mpd;
    }


    public static void writeMpd2File(String cacheMpdDir,Mpd mpd) throws IOException {
        String cacheMpdPath = cacheMpdDir + CommonUtils.md5(mpd.mpdUrl) +".json";
        File cacheMpdFile=new File(cacheMpdPath);

        // The whole tree is written as one string, replacing any earlier cache for the same URL.
        String cacheMpdContent= JSON.toJSONString(mpd);
        FileUtils.writeStringToFile(cacheMpdFile,cacheMpdContent,"utf-8");
    }

    @SerializeOption(serialize = false)
    public List<MediaInfo> getMediaList(String representationId,String contentType) {
        // Callers get pieces in order: SegmentBase media, then SegmentList initialization and
        // URLs, then SegmentTemplate initialization and URLs. Representation.parse sets at most
        // one of the three, so only one branch applies to a freshly parsed tree.
        List<MediaInfo> mediaInfoList=new LinkedList<>();

        // An empty id, or an id and type pair with no match, yields an empty list, never null.
        if(StringUtils.isEmpty(representationId))
            return mediaInfoList;

        Representation representation=getRepresentation(representationId,contentType);
        if(representation==null)
            return mediaInfoList;

        if(representation.segmentBase!=null)
        {
            mediaInfoList.add(MediaInfo.parseMedia(representation.segmentBase.media,contentType));
        }

        if(representation.segmentList!=null)
        {
            if(representation.segmentList.initialization!=null)
                mediaInfoList.add(MediaInfo.parseInitialization(representation.segmentList.initialization.sourceURL,contentType));

            List<SegmentURL> segmentUrlList = representation.segmentList.segmentURLList;
            for(SegmentURL segmentUrl:segmentUrlList)
            {
                mediaInfoList.add(MediaInfo.parseMedia(segmentUrl.media,contentType));
            }
        }

        if(representation.segmentTemplate!=null)
        {
            SegmentTemplate segmentTemplate=representation.segmentTemplate;
            if(StringUtils.isNotEmpty(segmentTemplate.initialization))
                mediaInfoList.add(MediaInfo.parseInitialization(representation.segmentTemplate.initialization,contentType));

            List<String> segmentUrlList = segmentTemplate.segmentUrlList;
            for(String media:segmentUrlList)
            {
                mediaInfoList.add(MediaInfo.parseMedia(media,contentType));
            }
        }

        return mediaInfoList;
    }

    @SerializeOption(serialize = false)
    public int getMinimumUpdatePeriodSecond() {
        // An empty minimumUpdatePeriod falls back to 3 seconds; otherwise Binder.parseDuration
        // converts the stored value.
        if(StringUtils.isEmpty(minimumUpdatePeriod))
            return 3;

        return Binder.parseDuration(minimumUpdatePeriod);
    }

    @SerializeOption(serialize = false)
    public Representation getRepresentation(String representationId,String contentType) {
        for(AdaptationSet adaptationSet:period.adaptationSetList)
        {
            for(Representation representation:adaptationSet.representationList)
            {
                // A match needs both the id and the set's contentType, because the same id may
                // appear under both an audio and a video set. The back-link is reassigned before
                // returning.
                if(representation.id.equals(representationId)
                        && adaptationSet.contentType.equals(contentType)
                ) {
                    representation.adaptationSet=adaptationSet;
                    return representation;
                }
            }
        }

        return null;
    }

    @SerializeOption(serialize = false)
    public boolean isEncrypted() {
        for(AdaptationSet adaptationSet:period.adaptationSetList)
        {
            // A ContentProtection entry in any kept set marks the whole manifest as encrypted.
            if(!adaptationSet.contentProtectionList.isEmpty())
                return true;
        }
        return false;
    }

    @SerializeOption(serialize = false)
    public boolean isLive()
    {
        // Only type "dynamic" counts as live; a missing type reads as not live.
        return Type_Dynamic.equals(this.type);
    }

}
