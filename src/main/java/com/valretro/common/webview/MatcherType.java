package com.valretro.common.webview;

/**
 * Kinds of extra request matchers a {@link RequestMonitor} takes. The config's "extendMatchers"
 * entries name it in their "type".
 */
public enum MatcherType {
    Video
}
