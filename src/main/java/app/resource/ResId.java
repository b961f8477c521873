/*
 * Gives the rest of the app the view ids through one class: each constant holds the value of the
 * R.id field of the same name, so a view is found with ResId.x wherever R.id.x would do. Removing
 * or renaming an id in the layouts stops the matching line here from compiling, so the two have to
 * change together.
 */
package app.resource;

import app.R;

/**
 * View ids of the app's layouts. Each constant is the R.id of the same name.
 */
public final class ResId {

    /**
     * Upper-case names come first, then lower-case ones; each name must match the generated R.id
     * field exactly, spelling and case included, since that field is what the constant copies.
     */
    public static final int AD_ICON = R.id.AD_ICON;
    public static final int AD_ITEM = R.id.AD_ITEM;
    public static final int AD_LAYOUT = R.id.AD_LAYOUT;
    public static final int AD_SUBTITLE = R.id.AD_SUBTITLE;
    public static final int AD_TITLE = R.id.AD_TITLE;
    public static final int ALBUM_GRID = R.id.ALBUM_GRID;
    public static final int CONTENT_LAYOUT = R.id.CONTENT_LAYOUT;
    /**
     * EMPTY_VIEW and emptyView further down are two different ids from two names, so a lookup has
     * to use the one the inflated layout declares; SEARCH_INPUT and searchInput are the same kind
     * of pair.
     */
    public static final int EMPTY_VIEW = R.id.EMPTY_VIEW;
    public static final int PERMISSION_LAYOUT = R.id.PERMISSION_LAYOUT;
    public static final int SEARCH_INPUT = R.id.SEARCH_INPUT;
    public static final int STORAGE_TEXT = R.id.STORAGE_TEXT;
    public static final int TASK_LIST = R.id.TASK_LIST;
    public static final int TITLE_TEXT = R.id.TITLE_TEXT;
    public static final int adBlock = R.id.adBlock;
    public static final int albumTitleText = R.id.albumTitleText;
    public static final int appNameText = R.id.appNameText;
    public static final int blockOpenTabSwitch = R.id.blockOpenTabSwitch;
    /**
     * This bookmark is a view id; ResLayout.bookmark and ResString.bookmark are of other resource
     * types, so the three are not interchangeable.
     */
    public static final int bookmark = R.id.bookmark;
    public static final int browser = R.id.browser;
    public static final int cacheCheckBox = R.id.cacheCheckBox;
    public static final int cancelButton = R.id.cancelButton;
    public static final int clearDataCheckBox = R.id.clearDataCheckBox;
    public static final int close = R.id.close;
    public static final int close_all = R.id.close_all;
    public static final int confirmButton = R.id.confirmButton;
    public static final int cookiesCheckBox = R.id.cookiesCheckBox;
    public static final int copyrightText = R.id.copyrightText;
    public static final int cpuText = R.id.cpuText;
    public static final int deviceText = R.id.deviceText;
    public static final int download = R.id.download;
    public static final int downloadPath = R.id.downloadPath;
    public static final int emptyView = R.id.emptyView;
    public static final int extract = R.id.extract;
    public static final int feedback = R.id.feedback;
    public static final int formDataCheckBox = R.id.formDataCheckBox;
    public static final int hide_tabs = R.id.hide_tabs;
    public static final int historyCheckBox = R.id.historyCheckBox;
    public static final int language = R.id.language;
    /**
     * LanguageActivity finds its JListView of languages by this id, so the language layout has to
     * declare a view with it.
     */
    public static final int list = R.id.list;
    public static final int liveRecord = R.id.liveRecord;
    public static final int liveTimeout = R.id.liveTimeout;
    public static final int menu = R.id.menu;
    public static final int more = R.id.more;
    public static final int moreButton = R.id.moreButton;
    public static final int notice = R.id.notice;
    public static final int pro_tip = R.id.pro_tip;
    public static final int progress_bar = R.id.progress_bar;
    public static final int rateButton = R.id.rateButton;
    public static final int reload = R.id.reload;
    public static final int searchInput = R.id.searchInput;
    public static final int search_engine_icon = R.id.search_engine_icon;
    public static final int siteText = R.id.siteText;
    public static final int site_grid = R.id.site_grid;
    public static final int stop = R.id.stop;
    public static final int storageCheckBox = R.id.storageCheckBox;
    public static final int tabBar = R.id.tabBar;
    public static final int tab_count = R.id.tab_count;
    /**
     * tab_list and tab_count are separate ids; looking a view up by the wrong one finds a
     * different view or none.
     */
    public static final int tab_list = R.id.tab_list;
    public static final int threadCount = R.id.threadCount;
    public static final int title = R.id.title;
    public static final int userAgent = R.id.userAgent;
    public static final int versionText = R.id.versionText;
    public static final int videoList = R.id.videoList;
    public static final int video_container = R.id.video_container;
    public static final int viewPager = R.id.viewPager;
    public static final int webview = R.id.webview;
}
