package com.valretro.download.mpd;

import java.io.Serializable;

/**
 * The video and audio representations picked on the DASH resolution screen; an empty id means
 * that track is not downloaded.
 */
public class MPDResolutionInfo implements Serializable {
    public String videoRepresentationId;
    public String audioRepresentationId;
}
