/*
 * Describes one downloadable piece of a representation, either an initialization URL or a media
 * URL, tagged with its content type; Mpd.getMediaList builds these in download order.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import annotation.SerializeOption;

public class MediaInfo implements Serializable
{
    public String initialization;
    public String contentType;
    public String media;

    public String filePath;

    public static MediaInfo parseInitialization(String initialization,String contentType) {
        MediaInfo mediaInfo=new MediaInfo();
        mediaInfo.initialization=initialization;
        mediaInfo.contentType=contentType;
        return mediaInfo;
    }

    public static MediaInfo parseMedia(String media,String contentType) {
        MediaInfo mediaInfo=new MediaInfo();
        mediaInfo.media=media;
        mediaInfo.contentType=contentType;
        return mediaInfo;
    }

    @SerializeOption(serialize = false)
    public String getMediaUrl() {
        // A non-empty media value wins; otherwise the initialization value is returned, which is
        // null for entries made by parseMedia.
        String url=this.initialization;
        if(StringUtils.isNotEmpty(this.media))
            url=this.media;

        return url;
    }
}
