package com.valretro.common.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * The page events a {@link CommonWebView} reports to its owner. Every method has a do-nothing
 * default, so an owner overrides only what it handles.
 */
public abstract class WebViewClientBase {
    public WebViewClientBase(CommonWebView webView) {
    }

    /**
     * A page asks for a new window. The returned web view gets the new page; null refuses it.
     */
    public WebView createWindow() {
        return null;
    }

    /**
     * True keeps the web view from loading the request itself.
     */
    public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        return false;
    }

    /**
     * Asked from the web view's network thread for every sub-resource; true answers the request
     * with an empty response.
     */
    public boolean shouldBlockRequest(String url) {
        return false;
    }

    /**
     * Asked before a new window opens, with the URL of the page that opens it.
     */
    public boolean allowOpenTab(String openUrl) {
        return true;
    }

    public void onPageStarted(String url) {
    }

    public void onPageFinished(String url) {
    }

    public void onProgressChanged(int newProgress) {
    }

    public void onReceivedTitle(String title) {
    }

    public void onCloseWindow() {
    }

    public void onDownloadStart(String url, String contentDisposition, String mimeType, long contentLength) {
    }

    /**
     * A long press on a link.
     */
    public void onLongPress(DomInfo domInfo) {
    }

    /**
     * The back key was pressed while the web view had focus.
     */
    public void onGoBack() {
    }
}
