/*
 * Expands a DASH SegmentTemplate into a concrete list of segment URLs for one representation.
 * Representation id and bandwidth are substituted first. Then either each S entry of a
 * SegmentTimeline is unrolled, filling $Number$ and $Time$, or, without a timeline, the period
 * duration divided by the segment duration gives the segment count. fillNumber handles both the
 * plain and the padded $Number$ forms.
 */
package com.valretro.download.mpd;

import app.util.CommonUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class SegmentTemplate implements Serializable
{
    public String initialization;

    public List<String> segmentUrlList=new LinkedList<>();

    /**
     * Plain $Number$ takes priority. Otherwise a form such as $Number%05d$ gives format %05d,
     * padding 05, pad char '0' and width 5, so 42 becomes 00042. Only the first padded
     * placeholder's format is read, and text with neither form is returned unchanged.
     */
    private static String fillNumber(String media,int number) {
        String placeHolder="$Number$";
        String newValue=""+number;
        if(media.contains(placeHolder))
        {
            media=media.replace(placeHolder,newValue);
            return media;
        }

        placeHolder="$Number%";
        if(media.contains(placeHolder))
        {
            Pattern pattern = Pattern.compile("\\$Number(.*?)\\$");
            Matcher matcher = pattern.matcher(media);

            matcher.find();
            String format=matcher.group(1);
            //去掉%和d后，首字符为填充字符，其余为宽度
            String padding=format.replace("%","").replace("d","");
            char padChar=padding.charAt(0);

            int padWidth=Integer.parseInt(padding.substring(1));
            newValue= ""+number;
            // Numbers already at least as wide as the width are not cut: 123456 at width 5 stays
            // 123456.
            while(newValue.length()<padWidth)
                newValue= padChar + newValue;

            placeHolder="$Number"+format+"$";

            media=media.replace(placeHolder,newValue);
            return media;
        }

        return media;
    }

    public static SegmentTemplate parse(Representation representation,String mpdPath,Element segmentTemplateElement) {
        SegmentTemplate segmentTemplate=new SegmentTemplate();
        String initialization=segmentTemplateElement.attributeValue("initialization");
        if(StringUtils.isNotEmpty(initialization))
        {
            if(initialization.contains("$RepresentationID$"))
                initialization=initialization.replace("$RepresentationID$",representation.id);

            if(initialization.contains("$Bandwidth$"))
                initialization=initialization.replace("$Bandwidth$",representation.bandwidth);
            segmentTemplate.initialization=CommonUtils.resolveUrl(mpdPath,initialization);
        }


        // Substitution and resolving happen once here; the loops below fill only the per-segment
        // fields on copies of this string.
        String media=segmentTemplateElement.attributeValue("media");
        if(media.contains("$RepresentationID$"))
            media=media.replace("$RepresentationID$",representation.id);
        if(media.contains("$Bandwidth$"))
            media=media.replace("$Bandwidth$",representation.bandwidth);
        media=CommonUtils.resolveUrl(mpdPath,media);

        Element segmentTimelineElement = segmentTemplateElement.element("SegmentTimeline");
        if(segmentTimelineElement!=null)
        {
            // Numbering continues across all S entries, starting from startNumber, or 1 when that
            // attribute is absent.
            int startNumber = Integer.parseInt(segmentTemplateElement.attributeValue("startNumber", "1"));

            long segmentStartTime = 0;

            List<Element> slist = segmentTimelineElement.elements("S");
            for(Element e:slist)
            {
                // @r is the repeat count: r="0" (the default) is one segment, r="N" is N+1.
                long r= Long.parseLong(e.attributeValue("r","0"));
                long t= Long.parseLong(e.attributeValue("t","0"));
                long d= Long.parseLong(e.attributeValue("d","0"));

                // A positive t resets the timeline clock; otherwise each entry starts where the
                // previous one ended.
                if(t>0)
                    segmentStartTime = t;

                long realSegmentStartTime=segmentStartTime;
                // Example: t=0, d=2000, r=2 gives times 0, 2000 and 4000 with three consecutive
                // numbers.
                for(long i=0;i<=r;i++)
                {
                    //format $Number$
                    String mediaUrl=""+media;
                    mediaUrl=fillNumber(mediaUrl,startNumber);

                    if(mediaUrl.contains("$Time$"))
                        mediaUrl = mediaUrl.replace("$Time$", realSegmentStartTime +"");

                    segmentTemplate.segmentUrlList.add(mediaUrl);

                    realSegmentStartTime += d;
                    startNumber ++;
                }

                // Moves the clock past all r+1 segments, matching the value realSegmentStartTime
                // reached in the loop.
                segmentStartTime += d * (r + 1);
            }
        }
        else
        {
            // Without a timeline, duration is in timescale units: duration 6000 with timescale
            // 1000 is a 6 second segment.
            double duration = Double.parseDouble(segmentTemplateElement.attributeValue("duration"));
            double timescale = Double.parseDouble(segmentTemplateElement.attributeValue("timescale","1"));

            // For a 61 second period with 6 second segments, the count below is ceil(10.17) = 11.
            double segmentDuration = duration/timescale;

            // A last, shorter segment still counts.
            int numberOfSegment = (int) Math.ceil(representation.adaptationSet.period.getDurationSecond() / segmentDuration);

            int startNumber = Integer.parseInt(segmentTemplateElement.attributeValue("startNumber","1"));
            for(int i=0;i<numberOfSegment;i++)
            {
                String mediaUrl=""+media;

                mediaUrl = fillNumber(mediaUrl,startNumber);
                segmentTemplate.segmentUrlList.add(mediaUrl);

                startNumber ++;
            }
        }

        return segmentTemplate;
    }
}
