package com.valretro.common.webview;

import android.net.Uri;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import app.util.CommonUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Watches the requests a page makes and keeps those that look like videos: a media file suffix,
 * or a URL that an added matcher accepts on a page the matcher's site pattern accepts. Patterns
 * follow CommonUtils.matchesPattern. Requests come in on the web view's network thread.
 */
public class RequestMonitor {
    private static final String[] VIDEO_SUFFIXES = {".m3u8", ".mpd", ".mp4", ".flv", ".webm"};

    private final List<String[]> videoMatchers = new LinkedList<>();
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private volatile String pageUrl;

    /**
     * Requests matching ruleMatcher count as videos while the page matches siteMatcher (Video is
     * the only type).
     */
    public synchronized void addMatcher(MatcherType type, String siteMatcher, String ruleMatcher) {
        videoMatchers.add(new String[]{siteMatcher, ruleMatcher});
    }

    /**
     * Forgets the requests seen so far; the matchers stay.
     */
    public synchronized void reset() {
        videos.clear();
    }

    void setPageUrl(String url) {
        pageUrl = url;
    }

    synchronized void onRequest(String url, Map<String, String> headers) {
        if (isVideo(url)) {
            JSONObject video = new JSONObject();
            video.put("url", url);
            video.put("headers", new JSONObject(headers));
            videos.put(url, video);
        }
    }

    private boolean isVideo(String url) {
        String path = Uri.parse(url).getPath();
        if (path != null) {
            for (String suffix : VIDEO_SUFFIXES) {
                if (path.endsWith(suffix)) {
                    return true;
                }
            }
        }
        for (String[] matcher : videoMatchers) {
            if (CommonUtils.matchesPattern(matcher[0], pageUrl) && CommonUtils.matchesPattern(matcher[1], url)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasVideo() {
        return !videos.isEmpty();
    }

    /**
     * Adds the videos seen to an extraction result, skipping URLs the result already lists.
     */
    synchronized void mergeInto(JSONArray video, JSONArray fuzzyVideo) {
        for (JSONObject item : videos.values()) {
            String url = item.getString("url");
            if (!contains(video, url) && !contains(fuzzyVideo, url)) {
                video.add(item.clone());
            }
        }
    }

    private static boolean contains(JSONArray list, String url) {
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof JSONObject && url.equals(((JSONObject) item).getString("url"))) {
                return true;
            }
        }
        return false;
    }
}
