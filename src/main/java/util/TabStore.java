package util;

import android.os.Bundle;

import com.velvino.browser.Browser;
import com.velvino.browser.Tab;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved state of open tabs, by tab id. A closed tab's entry is dropped; the browser's own tab
 * list is left alone (closeAllTabs removes tabs while walking that list).
 */
public final class TabStore {
    private static final Map<String, Bundle> states = new HashMap<>();

    /**
     * Drops the tab's saved state, then runs onRemoved when given.
     */
    public static synchronized void remove(Browser browser, Tab tab, Runnable onRemoved) {
        states.remove(tab.getTabId());
        if (onRemoved != null) {
            onRemoved.run();
        }
    }
}
