package app.bookmark;

import android.content.Context;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad-block rules from the "adblockRule" script: one rule a line. A line starting with "##" is a
 * CSS selector of elements to hide, a line starting with "!" or "#" is a comment, and any other
 * line is a URL pattern (CommonUtils.matchesPattern). isAdUrl runs on the web view's network
 * thread and loads the stored rules itself the first time, so they apply after a restart too.
 */
public final class AdBlockFilter {
    private static volatile List<String> urlRules;
    private static volatile List<String> hideSelectors;

    public static void loadRules(Context context) {
        List<String> rules = new ArrayList<>();
        List<String> selectors = new ArrayList<>();
        String text = AppConfig.readScript(context, "adblockRule");
        if (text != null) {
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.startsWith("##")) {
                    if (line.length() > 2) selectors.add(line.substring(2).trim());
                } else if (!line.isEmpty() && !line.startsWith("!") && !line.startsWith("#")) {
                    rules.add(line);
                }
            }
        }
        hideSelectors = selectors;
        urlRules = rules;
    }

    public static boolean isAdUrl(String url) {
        if (urlRules == null) {
            loadRules(AppConfig.appContext);
        }
        for (String rule : urlRules) {
            if (CommonUtils.matchesPattern(rule, url)) {
                return true;
            }
        }
        return false;
    }

    static List<String> getHideSelectors(Context context) {
        if (hideSelectors == null) {
            loadRules(context);
        }
        return hideSelectors;
    }
}
