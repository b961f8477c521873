package util;

import com.velvino.browser.Browser;
import com.velvino.browser.Tab;

/**
 * Called when a tab closes: takes the tab's view out of the browser. The browser's own tab list is
 * left alone (closeAllTabs removes tabs while walking that list).
 */
public final class TabStore {

    public static void remove(Browser browser, Tab tab, Runnable onRemoved) {
        browser.removeView(tab);
        if (onRemoved != null) {
            onRemoved.run();
        }
    }
}
