package app.bookmark;

import android.content.Context;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ad-block rules from the "adblockRule" script: one rule a line. A line starting with "##" is a
 * CSS selector of elements to hide, a line starting with "!" or "#" is a comment, and any other
 * line is a URL pattern (CommonUtils.matchesPattern). isAdUrl runs on the web view's network
 * thread and loads the stored rules itself the first time, so they apply after a restart too.
 */
public final class AdBlockFilter {
    private static volatile List<String> urlRules;
    private static volatile List<String> hideSelectors = Collections.emptyList();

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
        hideSelectors = Collections.unmodifiableList(selectors);
        urlRules = Collections.unmodifiableList(rules);
    }

    public static boolean isAdUrl(String url) {
        List<String> rules = urlRules;
        if (rules == null) {
            Context context = AppConfig.appContext;
            if (context == null) return false;
            loadRules(context);
            rules = urlRules;
        }
        for (String rule : rules) {
            try {
                if (CommonUtils.matchesPattern(rule, url)) {
                    return true;
                }
            } catch (Exception e) {
                // a rule that is no valid pattern blocks nothing
            }
        }
        return false;
    }

    static List<String> getHideSelectors() {
        if (urlRules == null && AppConfig.appContext != null) {
            loadRules(AppConfig.appContext);
        }
        return hideSelectors;
    }
}
