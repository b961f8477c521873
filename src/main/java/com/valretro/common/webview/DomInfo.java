package com.valretro.common.webview;

/**
 * What a long press on the page hit.
 */
public class DomInfo {
    /**
     * The link under the finger, or null when the press was not on a link.
     */
    public String aHref;
}
