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

    ExtractCallback(Tab t, String u) {
        tab = t;
        url = u;
    }

    @Override
    public void onSuccess(JSONObject resp, int statusCode) {
        if (Tab.webviewOf(tab) == null) return;

        String script = resp.getString("script");
        Tab.webviewOf(tab).evaluateScript(script, scriptResult -> handleFacebookResult(url, scriptResult));
    }

    private void handleFacebookResult(String url, JSONObject result) {
        if (url.contains(".facebook.com")) {
            // facebook 视频结果用独立的解析器处理
            new FacebookVideoParser((Activity) tab.getContext(), url).parse(fbVideoUrl -> showVideoResult(result, fbVideoUrl));
        } else if (Tab.webviewOf(tab) != null) {
            SniffActivity.launch(tab.getContext(), Tab.webviewOf(tab).getTitle(), Tab.webviewOf(tab).getUrl(), result);
        }
    }

    private void showVideoResult(JSONObject result, String fbVideoUrl) {
        if (StringUtils.isNotEmpty(fbVideoUrl)) {
            JSONObject video = new JSONObject();
            video.put("url", fbVideoUrl);
            video.put("preciseVideo", true);
            video.put("quality", "HD");
            result.getJSONArray("video").add(0, video);
        }

        // the tab may have been closed while the page was parsed
        if (Tab.webviewOf(tab) == null) return;
        SniffActivity.launch(tab.getContext(), Tab.webviewOf(tab).getTitle(), Tab.webviewOf(tab).getUrl(), result);
    }
}
