/*
 * Handles the extract service's reply for one tab and the page url captured when the request was
 * sent. The reply's script is run in the tab's webview, and the result opens SniffActivity. For
 * facebook.com pages, FacebookVideoParser runs first, and a non-empty video url it finds is put at
 * the head of the result's video list.
 */
package com.velvino.browser;

import android.app.Activity;

import com.alibaba.fastjson2.JSONObject;

import app.bookmark.FacebookVideoParser;
import app.network.ResponseCallback;
import app.ui.SniffActivity;

import org.apache.commons.lang3.StringUtils;

class ExtractCallback extends ResponseCallback {
    final Tab tab;
    final String url;

    ExtractCallback(Tab tab, String url) {
        this.tab = tab;
        this.url = url;
    }

    @Override
    public void onSuccess(JSONObject resp, int statusCode) {
        // The tab may have been closed while the request was pending; destroyTab sets its webview
        // to null.
        if (tab.getWebview() == null) return;

        String script = resp.getString("script");
        tab.getWebview().evaluateScript(script, scriptResult -> handleScriptResult(url, scriptResult));
    }

    private void handleScriptResult(String url, JSONObject result) {
        // Matches on the url captured at request time, not on whatever page the webview shows now.
        if (url.contains(".facebook.com")) {
            // facebook 视频结果用独立的解析器处理
            new FacebookVideoParser((Activity) tab.getContext(), url).parse(fbVideoUrl -> showVideoResult(result, fbVideoUrl));
        } else if (tab.getWebview() != null) {
            SniffActivity.launch(tab.getContext(), tab.getWebview().getTitle(), tab.getWebview().getUrl(), result);
        }
    }

    private void showVideoResult(JSONObject result, String fbVideoUrl) {
        // A null or empty parser result leaves the script's result unchanged.
        if (StringUtils.isNotEmpty(fbVideoUrl)) {
            JSONObject video = new JSONObject();
            video.put("url", fbVideoUrl);
            video.put("preciseVideo", true);
            video.put("quality", "HD");
            // Index 0 places the parsed video ahead of those the script found.
            result.getJSONArray("video").add(0, video);
        }

        // the tab may have been closed while the page was parsed
        if (tab.getWebview() == null) return;
        SniffActivity.launch(tab.getContext(), tab.getWebview().getTitle(), tab.getWebview().getUrl(), result);
    }
}
