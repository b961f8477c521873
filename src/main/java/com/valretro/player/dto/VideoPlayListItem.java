package com.valretro.player.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of the player's list: a content:// or http(s) uri and the request headers to send
 * with it (may be null).
 */
public class VideoPlayListItem implements Serializable {
    public String videoUri;
    public Map<String, String> headers;
}
