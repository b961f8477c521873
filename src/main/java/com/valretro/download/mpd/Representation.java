/*
 * Builds one representation from its element, copying frameRate, width and height from the parent
 * AdaptationSet when its own are empty, then attaching the first segment description it finds.
 * getSummaryInfo turns the fields into a short label.
 */
package com.valretro.download.mpd;

import app.util.CommonUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import annotation.SerializeOption;
import binding.Binder;

public class Representation implements Serializable
{
    public String id;
    public String bandwidth;
    public String width;
    public String height;
    public String scanType;
    public String frameRate;
    public String mimeType;
    public String codecs;
    public String audioSamplingRate;

    public SegmentBase segmentBase;
    public SegmentList segmentList;
    public SegmentTemplate segmentTemplate;

    @SerializeOption(serialize = false)
    public AdaptationSet adaptationSet;

    public static Representation parse(AdaptationSet adaptationSet,String baseUrl,Element representationElement) {
        String path=baseUrl;
        Representation representation=new Representation();
        representation.adaptationSet=adaptationSet;

        Binder.bindAttributes(representation,representationElement);

        // The parent set must already be bound because these fallbacks read its fields; the width
        // and height copied here also feed the height sort in AdaptationSet.parse.
        if(StringUtils.isEmpty(representation.frameRate))
            representation.frameRate=adaptationSet.frameRate;

        if(StringUtils.isEmpty(representation.width))
            representation.width=adaptationSet.width;

        if(StringUtils.isEmpty(representation.height))
            representation.height=adaptationSet.height;

        Element baseUrlElem=representationElement.element("BaseURL");
        if(baseUrlElem!=null)
            path= CommonUtils.resolveUrl(baseUrl,baseUrlElem.getText());

        // The search order is SegmentBase, SegmentList, SegmentTemplate, then a SegmentTemplate on
        // the parent element; the first one found wins and the rest are ignored.
        Element segmentBaseElem=representationElement.element("SegmentBase");
        if(segmentBaseElem!=null)
        {
            representation.segmentBase= SegmentBase.parse(path,segmentBaseElem);
            return representation;
        }

        Element segmentListElem=representationElement.element("SegmentList");
        if(segmentListElem!=null)
        {
            representation.segmentList= SegmentList.parse(path,segmentListElem);
            return representation;
        }

        Element segmentTemplateElement=representationElement.element("SegmentTemplate");
        if(segmentTemplateElement!=null)
        {
            // This representation is passed in so the template can substitute its id and bandwidth
            // and reach the period duration.
            representation.segmentTemplate= SegmentTemplate.parse(representation,path,segmentTemplateElement);
            return representation;
        }

        // A template on the AdaptationSet element is shared, but each representation gets its own
        // URLs built from its own id and bandwidth.
        segmentTemplateElement=representationElement.getParent().element("SegmentTemplate");
        if(segmentTemplateElement!=null)
        {
            representation.segmentTemplate= SegmentTemplate.parse(representation,path,segmentTemplateElement);
            return representation;
        }
        // With no segment information at all, null tells AdaptationSet.parse to drop this entry.
        return null;
    }

    public String getSummaryInfo() {
        StringBuilder summary=new StringBuilder();
        // Each present part is followed by a space, e.g. width 1920, height 1080, bandwidth
        // 5000000 and codecs avc1 give "1920x1080 5000000 avc1 ".
        if(StringUtils.isNotEmpty(width))
            summary.append(width+"x"+height+" ");

        if(adaptationSet!=null && StringUtils.isNotEmpty(adaptationSet.lang))
            summary.append(adaptationSet.lang+" ");

        if(StringUtils.isNotEmpty(bandwidth))
            summary.append(bandwidth+" ");

        if(StringUtils.isNotEmpty(codecs))
            summary.append(codecs+" ");

        if(StringUtils.isNotEmpty(audioSamplingRate))
            summary.append(audioSamplingRate+" ");

        // An empty builder means no field was set, so a fixed label is returned instead of an
        // empty string.
        if(summary.length()==0)
            return "unknown";

        return summary.toString();
    }
}
