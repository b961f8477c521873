/*
 * Gives the layout resources through one class: each constant holds the R.layout value of the same
 * name, passed wherever a layout resource is expected, such as setContentLayout or inflating a
 * row. Not every layout goes through here; LanguageActivity uses R.layout.language and
 * R.layout.language_item directly.
 */
package app.resource;

import app.R;

/**
 * Layouts of the app's screens, rows and dialogs. Each constant is the R.layout of the same name.
 */
public final class ResLayout {

    /**
     * Upper-case names come first; each must match its layout file's name exactly, since the
     * R.layout field takes that name.
     */
    public static final int ALBUM_ITEM = R.layout.ALBUM_ITEM;
    public static final int ALBUM_PAGE = R.layout.ALBUM_PAGE;
    public static final int DOWNLOAD_PAGE = R.layout.DOWNLOAD_PAGE;
    public static final int about = R.layout.about;
    public static final int activityMain = R.layout.activityMain;
    public static final int activityPromo = R.layout.activityPromo;
    public static final int activitySetting = R.layout.activitySetting;
    public static final int activitySniff = R.layout.activitySniff;
    public static final int album = R.layout.album;
    public static final int albumItem = R.layout.albumItem;
    /**
     * bookmark is the layout; ResId.bookmark and ResString.bookmark share the name but are of
     * other resource types and hold other values.
     */
    public static final int bookmark = R.layout.bookmark;
    public static final int bookmarkItem = R.layout.bookmarkItem;
    public static final int clearData = R.layout.clearData;
    public static final int dialog_tab_list = R.layout.dialog_tab_list;
    public static final int exitDialog = R.layout.exitDialog;
    public static final int fragment_home = R.layout.fragment_home;
    public static final int history = R.layout.history;
    public static final int historyDateItem = R.layout.historyDateItem;
    public static final int historyItem = R.layout.historyItem;
    public static final int itemLabel = R.layout.itemLabel;
    public static final int itemVideo = R.layout.itemVideo;
    public static final int item_site = R.layout.item_site;
    public static final int item_tab = R.layout.item_tab;
    public static final int rateDialog = R.layout.rateDialog;
    public static final int siteSetting = R.layout.siteSetting;
    public static final int view_tab = R.layout.view_tab;
}
