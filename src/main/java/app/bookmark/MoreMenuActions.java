package app.bookmark;

import android.net.Uri;
import android.widget.Toast;

import com.velvino.browser.Tab;
import com.velvino.core.Setting;

import base.BaseActivity;
import app.resource.ResId;
import app.resource.ResString;
import app.ui.BookmarkActivity;
import app.ui.HistoryActivity;
import app.ui.SettingActivity;
import app.ui.SiteSettingActivity;
import app.util.DeviceUtils;
import app.util.DialogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The tab toolbar's menu.
 */
public final class MoreMenuActions {

    /**
     * Forward, refresh, the ad-block and desktop-mode switches (the page reloads to apply them),
     * the current site's settings, share and copy of the page URL, bookmarks and history (the
     * pick loads in this tab) and the settings screen.
     */
    public static void showMoreMenu(Tab tab) {
        BaseActivity activity = (BaseActivity) tab.getContext();
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(activity, tab.findViewById(ResId.menu));
        menu.addItem("Forward", tab::goForward);
        menu.addItem("Refresh", tab::reloadPage);
        menu.addItem(Setting.isAdBlockEnabled() ? "Ad Block: On" : "Ad Block: Off", () -> {
            Setting.setAdBlockEnabled(!Setting.isAdBlockEnabled());
            tab.reloadPage();
        });
        menu.addItem(Setting.isDesktopMode() ? "Desktop Mode: On" : "Desktop Mode: Off", () -> {
            Setting.setDesktopMode(!Setting.isDesktopMode());
            tab.reloadPage();
        });
        // Site settings are kept by host, the key Tab looks up for new windows. A tab a page opened
        // has no address until it loads: it reads as "", and with no host the list of sites opens.
        menu.addItem("Site Settings", () -> SiteSettingActivity.startWithSite(activity, Uri.parse(StringUtils.defaultString(tab.getUrl())).getHost()));
        menu.addItem("Share", () -> DeviceUtils.shareText(activity, "Share", StringUtils.defaultString(tab.getUrl())));
        menu.addItem("Copy Url", () -> {
            DeviceUtils.copyToClipboard(activity, StringUtils.defaultString(tab.getUrl()));
            Toast.makeText(activity, "copy to clipboard", Toast.LENGTH_SHORT).show();
        });
        menu.addItem(activity.getString(ResString.bookmark), () -> BookmarkActivity.pickBookmarkUrl(activity, tab::loadUrl));
        menu.addItem(activity.getString(ResString.history), () -> HistoryActivity.pickHistoryUrl(activity, tab::loadUrl));
        menu.addItem("Settings", () -> SettingActivity.launch(activity));
        menu.show();
    }
}
