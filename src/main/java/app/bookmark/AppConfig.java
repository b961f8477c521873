package app.bookmark;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.webview.CommonWebView;

import app.util.CommonUtils;
import app.util.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The remote config ("config" of the config response), stored as JSON under "AppConfig", and the
 * scripts it names. Keys read here: "playStoreUrl", "email", "feedbackEmail", "notice",
 * "downloadManualUrl", "extendMatchers" (array of {type, siteMatcher, ruleMatcher}),
 * "flvLiveRules" and "tsLiveRules" (arrays of CommonUtils.matchesPattern patterns); callers read
 * "script", "version", "ad" and "siteArray" (array of {title, url}) through getJsonObject and
 * getJsonArray.
 * <p>
 * A "script" entry maps a name to a descriptor, {"name", "version", "url"} as JSON. A script is
 * fetched again only when its descriptor changes; it is kept in files/scripts/name.
 */
public final class AppConfig {
    private static final String CONFIG_KEY = "AppConfig";
    private static final String SCRIPT_KEY_PREFIX = "Script_";

    /** Application context, from the latest call that passes one (isAdUrl has none). */
    static volatile Context appContext;

    public static void updateConfig(String configJson) {
        KeyValueUtil.put(CONFIG_KEY, configJson);
    }

    private static JSONObject getConfig(Context context) {
        appContext = context.getApplicationContext();
        JSONObject config = JSON.parseObject(KeyValueUtil.getString(CONFIG_KEY, null));
        return config == null ? new JSONObject() : config;
    }

    /**
     * Null when the key is missing.
     */
    public static JSONObject getJsonObject(Context context, String key) {
        return getConfig(context).getJSONObject(key);
    }

    /**
     * Null when the key is missing.
     */
    public static JSONArray getJsonArray(Context context, String key) {
        return getConfig(context).getJSONArray(key);
    }

    private static String getString(Context context, String key) {
        return getConfig(context).getString(key);
    }

    /**
     * The configured store URL, else this package's Play Store page.
     */
    public static String getPlayStoreUrl(Context context) {
        String url = getString(context, "playStoreUrl");
        if (StringUtils.isNotEmpty(url)) {
            return url;
        }
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static String getEmail(Context context) {
        return getString(context, "email");
    }

    public static String getFeedbackEmail(Context context) {
        return getString(context, "feedbackEmail");
    }

    public static String getNotice(Context context) {
        return getString(context, "notice");
    }

    public static String getDownloadManualUrl(Context context) {
        return getString(context, "downloadManualUrl");
    }

    public static JSONArray getExtendMatchers(Context context) {
        return getJsonArray(context, "extendMatchers");
    }

    public static boolean isFlvLiveUrl(Context context, String url) {
        return matchesAny(getJsonArray(context, "flvLiveRules"), url);
    }

    public static boolean isTsLiveUrl(Context context, String url) {
        return matchesAny(getJsonArray(context, "tsLiveRules"), url);
    }

    private static boolean matchesAny(JSONArray rules, String url) {
        if (rules == null) return false;
        for (int i = 0; i < rules.size(); i++) {
            if (CommonUtils.matchesPattern(rules.getString(i), url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the script the descriptor names when the descriptor differs from the stored one (or
     * the file is gone), then calls onUpdated with the script's name. Nothing is called back when
     * the script is current or the fetch fails.
     */
    public static void updateScript(Context context, String descriptor, Consumer<String> onUpdated) {
        JSONObject info = JSON.parseObject(descriptor);
        String scriptName = info.getString("name");
        File file = getScriptFile(context, scriptName);
        if (descriptor.equals(KeyValueUtil.getString(SCRIPT_KEY_PREFIX + scriptName, null)) && file.exists()) {
            return;
        }
        HttpClient.get(context, info.getString("url"), null, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    FileUtils.writeStringToFile(file, response, "utf-8");
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                KeyValueUtil.put(SCRIPT_KEY_PREFIX + scriptName, descriptor);
                if (onUpdated != null) {
                    onUpdated.accept(scriptName);
                }
            }
        });
    }

    private static File getScriptFile(Context context, String name) {
        return new File(new File(context.getFilesDir(), "scripts"), name);
    }

    /**
     * The stored text of a script, or null when it was never fetched.
     */
    static String readScript(Context context, String name) {
        File file = getScriptFile(context, name);
        if (!file.exists()) return null;
        try {
            return FileUtils.readFileToString(file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The script run at every page start and finish. It defines window.velvino.hasVideo(), true
     * when the page has a video element or the web view's requests held a video, and with ad
     * blocking on it hides the elements the ad-block rules name.
     */
    public static String getVelvinoScript(Context context, CommonWebView webview, boolean adBlockEnabled) {
        StringBuilder sb = new StringBuilder("(function(){");
        sb.append("window.velvino = window.velvino || {};");
        sb.append("var seen = ").append(webview.getRequestMonitor().hasVideo()).append(";");
        sb.append("window.velvino.hasVideo = function(){ return seen || document.querySelector('video, source[type^=\"video\"]') != null; };");
        if (adBlockEnabled) {
            List<String> selectors = AdBlockFilter.getHideSelectors(context);
            if (!selectors.isEmpty()) {
                String css = String.join(",", selectors) + "{display:none !important;}";
                sb.append("if (!document.getElementById('velvino-adblock')) {");
                sb.append("var style = document.createElement('style'); style.id = 'velvino-adblock';");
                sb.append("style.textContent = ").append(JSON.toJSONString(css)).append(";");
                sb.append("(document.head || document.documentElement).appendChild(style);}");
            }
        }
        sb.append("})();");
        return sb.toString();
    }
}
