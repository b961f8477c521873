package com.valretro.download.yt;

import java.io.Serializable;

/**
 * The streams picked on the YouTube resolution screen; an empty videoUrl means audio only.
 */
public class YtResolutionInfo implements Serializable {
    public String videoUrl;
    public String audioUrl;
    public boolean boostAudio;
}
