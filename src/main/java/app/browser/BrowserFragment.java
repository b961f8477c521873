/*
 * Builds the browser home screen: a search-engine icon, a grid of stored sites, a tab counter, an
 * optional notice and the embedded Browser view. The public methods that take a View open pickers,
 * dialogs or popup menus. Every URL they yield is passed to loadUrl, which loads it into the
 * current tab or a newly added one. refreshUi re-reads the saved search engine, the site list and
 * the tab count. It runs on creation, on resume, after an engine is chosen and when the browser
 * reports no selected tab. The view fields are assigned in onCreateView, so the other methods rely
 * on it having run.
 */
package app.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JGridView;
import com.velvino.browser.Browser;
import com.velvino.browser.Tab;

import app.util.AppInfo;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.ui.AddressDialog;
import app.ui.BookmarkActivity;
import app.ui.HistoryActivity;
import app.ui.PromoActivity;
import app.ui.SettingActivity;
import base.BaseApplication;
import app.bookmark.AppConfig;
import app.resource.ResLayout;
import app.resource.ResDefault;
import app.resource.ResId;
import app.resource.ResString;
import app.view.ViewBuilder;
import base.BaseActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * 首页片段
 */
public final class BrowserFragment extends Fragment {
    /**
     * These fields stay null until onCreateView assigns them, and refreshUi and loadUrl
     * dereference them directly.
     */
    private TextView tabCountText;
    private ImageView engineIcon;
    private JGridView siteGrid;
    private Browser browser;

    /**
     * The bundle carries no values.
     */
    public static Fragment newInstance() {
        Fragment fragment = new BrowserFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The engine setting defaults to Google when unset, and a saved value other than Bing or
     * Google leaves the icon unchanged. The site grid is cleared and refilled from the stored
     * siteArray. The counter shows the browser's tab count as text, so 3 open tabs show "3".
     */
    private void refreshUi(){
        //更新搜索引擎图标
        switch (KeyValueUtil.getString("SearchEngine", "Google")){
            case "Bing":
                engineIcon.setImageResource(ResDefault.ic_bing);
                break;
            case "Google":
                engineIcon.setImageResource(ResDefault.ic_google);
                break;
        }

        //本地站点列表
        siteGrid.getAdapter().clear(false);
        JSONArray siteArray = AppConfig.getJsonArray(getContext(), "siteArray");
        siteGrid.setData(siteArray, ResLayout.item_site, true);

        //当前网页数量
        tabCountText.setText(browser.getTabList().size() + "");
    }

    public void address(View view) {
        // The second argument is passed as null; an empty result is ignored by loadUrl.
        AddressDialog.pickAddress((BaseActivity) getActivity(), null, url -> {
            loadUrl(url);
        });
    }

    /**
     * 收藏列表
     *
     * @param view view
     */
    public void bookmark(View view) {
        BookmarkActivity.pickBookmarkUrl((BaseActivity) getActivity(), url -> {
            loadUrl(url);
        });
    }

    public void downloadManual(View view) {
        loadUrl(AppConfig.getDownloadManualUrl(getActivity()));
    }

    /**
     * 历史记录
     */
    public void history(View view) {
        HistoryActivity.pickHistoryUrl((BaseActivity) getActivity(), url -> {
            loadUrl(url);
        });
    }

    public void more(View view) {
        BaseActivity activity  = (BaseActivity) getActivity();
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(activity, view);
        // The Pro Version entry is added first and only for non-pro installs; the other six
        // entries are always present, in this order.
        if(!BaseApplication.getInstance(getContext()).isProVersion()) {
            menu.addItem("Pro Version", () -> {
                openProVersionPage();
            });
        }
        menu.addItem(getString(ResString.bookmark), () -> {
            pickBookmark(activity);
        });
        menu.addItem(getString(ResString.history), () -> {
            pickHistory(activity);
        });
        menu.addItem(getString(ResString.rate), () -> {
            openAppStore(activity);
        });
        menu.addItem(getString(ResString.share), () -> {
            shareApp(activity);
        });
        menu.addItem(getString(ResString.feedback), () -> {
            sendFeedback(activity);
        });
        menu.addItem(getString(ResString.help), () -> {
            openHelpPage(activity);
        });
        menu.show();
    }

    public void proVersion(View view) {
        // Same action as the Pro Version menu entry.
        PromoActivity.launch(getActivity());
    }

    private void openProVersionPage() {
        PromoActivity.launch(getActivity());
    }

    private void pickBookmark(BaseActivity activity) {
        BookmarkActivity.pickBookmarkUrl(activity, url -> {
            loadUrl(url);
        });
    }

    private void pickHistory(BaseActivity activity) {
        HistoryActivity.pickHistoryUrl(activity, url -> {
            loadUrl(url);
        });
    }

    private static void openAppStore(BaseActivity activity) {
        // Opens the store page for this app's own package name.
        DeviceUtils.openStore(activity, activity.getPackageName());
    }
    private static void shareApp(BaseActivity activity) {
        //获取分享链接
        String url = AppConfig.getPlayStoreUrl(activity);
        // Shares the Play Store URL that AppConfig returns for this activity.
        DeviceUtils.shareText(activity, "Share", url);
    }

    private static void sendFeedback(BaseActivity activity) {
        String packageName = activity.getPackageName();
        // The numeric version code is turned into text by concatenation.
        String appVercode = AppInfo.getVersionCode(activity) + "";
        String appVername = AppInfo.getVersionName(activity);
        String cpuInfo = DeviceUtils.getCpuInfo();
        String receiver = AppConfig.getEmail(activity);
        String subject = "Video Download Feedback";
        // The blank lines leave room for the user's text above the package, version and CPU
        // details.
        String body = "write your feedback here\n\n\n\n\n" +
                "Package: " + packageName + "\n" +
                "VersionCode: " + appVercode + "\n" +
                "VersionName: " + appVername + "\n" +
                "CPU: " + cpuInfo;
        DeviceUtils.sendEmail(activity, receiver, subject, body);
    }

    private static void openHelpPage(BaseActivity activity) {
        SettingActivity.launch(activity);
    }

    /**
     * 选择搜索引擎
     */
    public void searchEngine(View view){
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
        // These two names match the two cases refreshUi maps to icons.
        String[] engines = {"Google", "Bing"};
        for(final String engine: engines){
            // engine is final per iteration, so each menu item saves its own name.
            menu.addItem(engine, () -> {
                saveSearchEngine(engine);
            });
        }
        menu.show();
    }

    /**
     * 展示标签列表
     */
    public void showTabIndiator(View view) {
        browser.showTabList();
    }

    /**
     * The setting is saved first so that refreshUi reads the new value.
     */
    private void saveSearchEngine(String engine){
        //更新搜索引擎设置
        KeyValueUtil.put("SearchEngine", engine);
        //刷新搜索引擎图标
        refreshUi();
    }

    public void loadUrl(String url){
        // Null or empty URLs do nothing.
        if(StringUtils.isEmpty(url)){
            return;
        }
        Tab tab = browser.getCurrTab();
        // With no current tab, addTab(false) creates one so the URL still loads.
        if(tab == null){
            tab = browser.addTab(false);
        }
        tab.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewBuilder builder = new ViewBuilder(inflater.getContext(), ResLayout.fragment_home);
        // The fragment is registered with the builder before any views are looked up.
        builder.setFragment(this);

        // 非专业版时显示该区域
        View proTipView = builder.findView(ResId.pro_tip);
        // The pro tip is hidden for pro installs and shown otherwise.
        proTipView.setVisibility(BaseApplication.getInstance(getContext()).isProVersion() ? View.GONE : View.VISIBLE);

        // 搜索引擎图标
        this.engineIcon = builder.findView(ResId.search_engine_icon, ImageView.class);

        //加载通知信息
        String notice = AppConfig.getNotice(getContext());
        // The notice view is made visible only when there is text; otherwise its layout visibility
        // is left alone.
        if (StringUtils.isNotEmpty(notice)){
            TextView noticeView = builder.findView(ResId.notice, TextView.class);
            noticeView.setText(notice);
            noticeView.setVisibility(View.VISIBLE);
        }

        //本地站点列表
        this.siteGrid = builder.findView(ResId.site_grid, JGridView.class);
        this.siteGrid.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onGridClick(View view, JSONObject item, int toolPosition) {
                // Each grid item supplies its target under the url key; an item without one gives
                // null, which loadUrl ignores.
                String url = item.getString("url");
                loadUrl(url);
            }
        });

        //当前网页数量
        tabCountText = builder.findView(ResId.tab_count, TextView.class);

        //浏览器控件
        browser = builder.findView(ResId.browser, Browser.class);
        // The video container is looked up on the hosting activity, not in this fragment's layout.
        FrameLayout videoContainer = getActivity().findViewById(ResId.video_container);
        browser.setContainers(videoContainer, new Browser.TabListener() {
            @Override
            public void onTabAdded(Tab tab) {
            }
            @Override
            public void onTabSelected(Tab newTab) {
                // Only a null selection triggers a refresh, which brings the counter and grid up
                // to date; additions and removals do nothing here.
                if(newTab == null) {
                    refreshUi();
                }
            }
            @Override
            public void onTabRemoved(Tab tab) {
            }
        });

        //刷新页面
        refreshUi();
        //处理启动参数Url
        handleIntent(getActivity().getIntent());

        return builder.getView();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Every tab is paused when the fragment leaves the foreground.
        browser.pauseAllTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the current tab resumes, and the refresh picks up changes to the engine setting,
        // site list or tab count made while paused.
        browser.resumeCurrentTab();
        refreshUi();
    }

    /**
     * 处理打开自己的意图请求
     * @param intent -
     */
    public void handleIntent(Intent intent){
        // Calls that arrive before onCreateView has set browser are dropped.
        if(this.browser == null){
            return;
        }
        // Only EXTRA_TEXT is read; other intent data is ignored.
        String intentUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        if(StringUtils.isNotEmpty(intentUrl)){
            loadUrl(intentUrl);
        }

    }

    public Browser getBrowser() {
        // Null until onCreateView runs.
        return browser;
    }
}
