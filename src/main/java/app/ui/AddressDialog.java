package app.ui;

import android.util.Patterns;

import com.valretro.common.util.KeyValueUtil;

import base.BaseActivity;
import app.util.CommonUtils;
import ui.UrlDialog;

import java.util.function.Consumer;

/**
 * The home page's address input: a URL, or words to search for with the engine stored under
 * "SearchEngine" (the home page's engine picker).
 */
public final class AddressDialog {

    /**
     * The confirmed input goes to onUrl as a full URL.
     */
    public static void pickAddress(BaseActivity activity, String initial, Consumer<String> onUrl) {
        UrlDialog.show(activity, initial, text -> onUrl.accept(toUrl(text)));
    }

    /**
     * Text with a scheme is kept; a bare address gets "http://" like the tab's own
     * address input; anything else becomes a search URL.
     */
    static String toUrl(String text) {
        if (text.contains("://")) {
            return text;
        }
        if (Patterns.WEB_URL.matcher(text).matches()) {
            return "http://" + text;
        }
        return searchUrl(text);
    }

    /**
     * "Bing" searches Bing; anything else, and nothing stored, searches Google.
     */
    static String searchUrl(String words) {
        String query = CommonUtils.urlEncode(words);
        if ("Bing".equals(KeyValueUtil.getString("SearchEngine", "Google"))) {
            return "https://www.bing.com/search?q=" + query;
        }
        return "https://www.google.com/search?q=" + query;
    }
}
