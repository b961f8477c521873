package app.bookmark;

import android.app.Activity;

import com.alibaba.fastjson2.JSON;
import com.android.volley.VolleyError;

import app.util.HttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the HD video link of a Facebook page by fetching the page and reading the link out of its
 * embedded data.
 */
public class FacebookVideoParser {
    private static final Pattern[] HD_PATTERNS = {
            Pattern.compile("\"browser_native_hd_url\":\"(.*?)\""),
            Pattern.compile("\"playable_url_quality_hd\":\"(.*?)\""),
            Pattern.compile("\"hd_src(?:_no_ratelimit)?\":\"(.*?)\""),
            Pattern.compile("hd_src(?:_no_ratelimit)?:\"(.*?)\""),
    };

    private final Activity activity;
    private final String pageUrl;

    public FacebookVideoParser(Activity activity, String pageUrl) {
        this.activity = activity;
        this.pageUrl = pageUrl;
    }

    /**
     * Calls back once on the UI thread, with null when the page has no HD link or cannot be read.
     */
    public void parse(Consumer<String> callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36");
        headers.put("Accept-Language", "en-US,en;q=0.9");
        HttpClient.get(activity, pageUrl, headers, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                callback.accept(findHdUrl(response));
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                callback.accept(null);
            }
        });
    }

    private static String findHdUrl(String html) {
        for (Pattern pattern : HD_PATTERNS) {
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                String value = matcher.group(1);
                if (value.isEmpty()) continue;
                try {
                    // the link is a JSON string literal: "\/" and "\u0025" escapes
                    return (String) JSON.parse("\"" + value + "\"");
                } catch (Exception e) {
                    return value.replace("\\/", "/");
                }
            }
        }
        return null;
    }
}
