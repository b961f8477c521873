package util;

import com.velvino.browser.Browser;
import com.velvino.browser.Tab;

/**
 * Called when a tab closes. No tab state is saved anywhere, so there is nothing to drop; the
 * browser's own tab list is left alone (closeAllTabs removes tabs while walking that list).
 */
public final class TabStore {

    public static void remove(Browser browser, Tab tab, Runnable onRemoved) {
    }
}
