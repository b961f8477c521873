/*
 * init must be called before the view is used, because the user agent, the listeners and both
 * inner clients read adapter and client, which stay null until then. PageClient and ChromeClient
 * forward page events to client. Every request and every page start also goes to requestMonitor,
 * whose findings evaluateScript merges into script results. customView and customViewCallback hold
 * the fullscreen video state that onShowCustomView sets and that the back key or onHideCustomView
 * clears.
 */
package com.valretro.common.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * A WebView that takes its settings from a {@link WebViewClientAdapter} and reports page events
 * to a {@link WebViewClientBase}. It also watches the page's requests ({@link RequestMonitor}).
 */
public class CommonWebView extends WebView {
    /**
     * Sent instead of the adapter's user agent while the adapter reports desktop mode.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36";

    private final RequestMonitor requestMonitor = new RequestMonitor();
    private WebViewClientAdapter adapter;
    private WebViewClientBase client;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(WebViewClientAdapter adapter, WebViewClientBase client) {
        // Both are stored before the settings are applied, because applyUserAgent and the
        // listeners read them.
        this.adapter = adapter;
        this.client = client;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(adapter.enableJavaScript());
        settings.setSupportMultipleWindows(adapter.enableMultipleWindows());
        settings.setJavaScriptCanOpenWindowsAutomatically(adapter.enableMultipleWindows());
        settings.setDomStorageEnabled(true);
        applyUserAgent();

        setWebViewClient(new PageClient());
        setWebChromeClient(new ChromeClient());
        // The WebView's suggested user agent is dropped; the client gets the URL, disposition,
        // MIME type and length.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                client.onDownloadStart(url, contentDisposition, mimeType, contentLength));
        setOnLongClickListener(v -> onLongClicked());
    }

    private void applyUserAgent() {
        // Desktop mode wins over the adapter's own user agent; both are read again on each reload.
        getSettings().setUserAgentString(adapter.isDesktopMode() ? DESKTOP_USER_AGENT : adapter.getUserAgent(getContext()));
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    /**
     * Reads the user agent and desktop mode again before reloading.
     */
    @Override
    public void reload() {
        // The user agent is set first, so the reloaded request already carries any change.
        applyUserAgent();
        super.reload();
    }

    /**
     * Runs an extraction script and hands its result to onResult on the UI thread. The script's
     * value is an object, or a string holding one, with the arrays "video" and "fuzzyVideo"; rows
     * have "url" and may have "headers", "quality" and "preciseVideo". The result always has both
     * arrays, and the videos the request monitor saw are added to "video". A missing script gives
     * the monitor's videos alone, at once.
     */
    public void evaluateScript(String script, Consumer<JSONObject> onResult) {
        if (StringUtils.isEmpty(script)) {
            onResult.accept(toResult(null));
            return;
        }
        // The WebView calls back on the UI thread with the script's value encoded as JSON.
        evaluateJavascript(script, value -> onResult.accept(toResult(value)));
    }

    private JSONObject toResult(String value) {
        // Because the value arrives JSON-encoded, a script that returns a JSON string yields a
        // String on the first parse. For example, the raw value "\"{\\\"video\\\":[]}\"" becomes
        // the text {"video":[]}, and the second parse turns that into an object.
        Object parsed = JSON.parse(value);
        if (parsed instanceof String) {
            parsed = JSON.parse((String) parsed);
        }
        // Any other value, such as a number, an array or null, falls back to an empty object, so
        // the caller always receives both arrays.
        JSONObject result = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        JSONArray video = result.getJSONArray("video");
        if (video == null) {
            video = new JSONArray();
            result.put("video", video);
        }
        JSONArray fuzzyVideo = result.getJSONArray("fuzzyVideo");
        if (fuzzyVideo == null) {
            fuzzyVideo = new JSONArray();
            result.put("fuzzyVideo", fuzzyVideo);
        }
        requestMonitor.mergeInto(video, fuzzyVideo);
        return result;
    }

    private boolean onLongClicked() {
        HitTestResult hit = getHitTestResult();

        // For a plain link, the hit's extra is the link address itself.
        if (hit.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
            reportLongPress(hit.getExtra());
            return true;
        }
        if (hit.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // the hit's extra is the image here, the link comes from the focused node
            Handler handler = new Handler(Looper.getMainLooper(), msg -> {
                reportLongPress(msg.getData().getString("url"));
                return true;
            });
            requestFocusNodeHref(handler.obtainMessage());
            return true;
        }
        // Returning false lets the WebView handle long presses on anything else itself.
        return false;
    }

    private void reportLongPress(String href) {
        DomInfo domInfo = new DomInfo();
        domInfo.aHref = href;
        client.onLongPress(domInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves fullscreen video and only otherwise lets the client handle
            // navigation.
            if (customView != null) {
                hideCustomView();
            } else {
                client.onGoBack();
            }
            // The back key is always consumed here, so the Activity never handles it directly.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void hideCustomView() {
        if (customView == null) return;
        ViewGroup container = (ViewGroup) customView.getParent();
        // The container is hidden once the video view is removed, undoing what onShowCustomView
        // did.
        container.removeView(customView);
        container.setVisibility(GONE);
        customView = null;
        // The callback is told only after the fields are cleared.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return client.shouldOverrideUrlLoading(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The monitor learns the new page URL before the client hears of the start, so the
            // requests that follow belong to this page.
            requestMonitor.setPageUrl(url);
            client.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            client.onPageFinished(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Every request, including the main frame, is reported before the block decision. This
            // method runs off the UI thread.
            requestMonitor.onRequest(url, request.getRequestHeaders());
            // the page itself is never blocked, only what it loads
            if (!request.isForMainFrame() && client.shouldBlockRequest(url)) {
                // An empty response stands in for the real one, so the resource loads as nothing.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            client.onProgressChanged(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            client.onReceivedTitle(title);
        }

        /**
         * The opening page's URL is asked about, so a site's "block new tabs" setting stops the
         * windows that site opens.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (!client.allowOpenTab(view.getUrl())) {
                // Returning false tells the WebView that no window was created.
                return false;
            }
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(client.createWindow());
            // The new WebView goes back to the opener through the transport message, which must be
            // sent for the window to open.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            client.onCloseWindow();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            ViewGroup container = adapter.getFullscreenContainer();
            if (container == null) {
                // Without a container, the WebView is told at once that the view is hidden, so it
                // does not stay waiting in fullscreen.
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The container is made visible only after the video view fills it.
            container.setVisibility(VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }
}
