package com.valretro.common.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;

/**
 * The settings a {@link CommonWebView} reads from its owner. They are read in init and again on
 * every reload, so a changed user agent or desktop mode applies from the next reload.
 */
public abstract class WebViewClientAdapter {

    public boolean enableMultipleWindows() {
        return false;
    }

    public boolean enableJavaScript() {
        return true;
    }

    /**
     * Where a page's fullscreen view (a video) is shown. Null leaves fullscreen unsupported.
     */
    public ViewGroup getFullscreenContainer() {
        return null;
    }

    public boolean isDesktopMode() {
        return false;
    }

    /**
     * The platform's default user agent.
     */
    public String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
