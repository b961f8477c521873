/*
 * Builds one browser tab: a toolbar layout around a CommonWebView, configured in the constructor
 * with user agent, ad blocking, popup handling, downloads, a long-press link menu and progress
 * display. On each page start and finish the app script is injected. After a page finishes, the
 * page is asked whether it has video, and if it does the extract service is queried so the extract
 * button can be animated. Browser owns the tab and calls showTab, hideTab, destroyTab and
 * setTabCount. The tab calls back into Browser to open new tabs, close itself or show the tab
 * list. destroyTab leaves webview null, which several methods check first.
 */
package com.velvino.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.DomInfo;
import com.valretro.common.webview.MatcherType;
import com.valretro.common.webview.RequestMonitor;
import com.valretro.common.webview.WebViewClientAdapter;
import com.valretro.common.webview.WebViewClientBase;
import com.valretro.download.api.DownloadInfo;
import com.velvino.core.Setting;
import com.velvino.entity.Bookmark;
import com.velvino.entity.History;
import com.velvino.entity.SiteSetting;

import base.BaseActivity;
import app.browser.DownloadFragment;
import app.bookmark.AdBlockFilter;
import app.bookmark.AppConfig;
import app.bookmark.MoreMenuActions;
import app.bookmark.RequestHelper;
import app.network.RequestParams;
import app.network.ResponseCallback;
import app.resource.ResLayout;
import app.resource.ResId;
import resource.StringRes;
import ui.UrlDialog;
import app.util.CommonUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.ImageUtils;
import util.TabStore;
import app.layout.LayoutBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public final class Tab extends FrameLayout {
    /**
     * Null after destroyTab.
     */
    private CommonWebView webview;
    private Browser browser;
    private String tabId;
    private ImageView extractButton;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView tabCountText;
    private View reloadButton;
    private View stopButton;
    /**
     * Copy of the ad-block setting taken at creation and refreshed by reloadPage; it drives both
     * request blocking and the injected script.
     */
    protected boolean adBlockEnabled = true;

    public Tab(Browser browser) {
        super(browser.getContext());
        // In the layout editor the constructor returns before anything is set up, leaving every
        // field null.
        if (isInEditMode()) return;

        this.browser = browser;
        // A random id that Browser uses to find, select and remove this tab.
        tabId = UUID.randomUUID().toString();
        adBlockEnabled = Setting.isAdBlockEnabled();
        LayoutBuilder layout = new LayoutBuilder(getContext(), ResLayout.view_tab);

        // 添加布局
        addView(layout.getView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // 挂载控件
        progressBar = layout.findView(ResId.progress_bar, ProgressBar.class);
        webview = layout.findView(ResId.webview, CommonWebView.class);
        titleText = layout.findView(ResId.title, TextView.class);
        tabCountText = layout.findView(ResId.tab_count, TextView.class);
        reloadButton = layout.findView(ResId.reload);
        stopButton = layout.findView(ResId.stop);
        extractButton = layout.findView(ResId.extract, ImageView.class);

        // 初始化 webview
        webview.init(new WebViewClientAdapter() {
            @Override
            public boolean enableMultipleWindows() {
                // Enables multi-window support so that page popups reach createWindow below.
                return true;
            }

            @Override
            public boolean enableJavaScript() {
                return true;
            }

            @Override
            public ViewGroup getFullscreenContainer() {
                return browser.getFullscreenContainer();
            }

            @Override
            public boolean isDesktopMode() {
                return Setting.isDesktopMode();
            }

            @Override
            public String getUserAgent(Context context) {
                // Maps the user-agent setting name to a fixed string; any name not listed falls
                // back to the superclass default.
                switch (Setting.getUserAgent()) {
                    case "Chrome PC":
                        return "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36";
                    case "iPhone":
                        return "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1";
                    case "iPad":
                        return "Mozilla/5.0 (iPad; CPU OS 11_0 like Mac OS X) AppleWebKit/604.1.34 (KHTML, like Gecko) Version/11.0 Mobile/15A5341f Safari/604.1";
                    case "Android":
                        // 去掉 webview 标识
                        return WebSettings.getDefaultUserAgent(context).replace("; wv", "");
                    case "Default":
                        return WebSettings.getDefaultUserAgent(context);
                    default:
                        return super.getUserAgent(context);
                }
            }
        }, new WebViewClientBase(webview) {
            @Override
            public WebView createWindow() {
                // A popup opens a new foreground tab and hands its webview back to the page.
                return browser.addTab(false).getWebview();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
                // 重置请求数据
                webview.getRequestMonitor().reset();
                return super.shouldOverrideUrlLoading(request);
            }

            @Override
            public boolean shouldBlockRequest(String url) {
                // Requests are blocked only while ad blocking is on for this tab and the filter
                // flags the url.
                return adBlockEnabled && AdBlockFilter.isAdUrl(url);
            }

            @Override
            public boolean allowOpenTab(String openUrl) {
                // An empty url is always allowed.
                if (StringUtils.isEmpty(openUrl)) {
                    return true;
                }

                // The host may be null for urls without one; it is passed on to SiteSetting as it
                // is.
                String hostname = Uri.parse(openUrl).getHost();
                boolean isAllow = true;
                if (SiteSetting.canBlockOpenTab(hostname)) {
                    isAllow = false;
                    Toast.makeText(Tab.this.getContext(), "block open tab", Toast.LENGTH_SHORT).show();
                }
                return isAllow;
            }

            @Override
            public void onPageFinished(String url) {
                // Every finished page is recorded in history with the webview's current title and
                // url.
                History.addHistory(webview.getTitle(), webview.getUrl());

                // 执行注入脚本
                injectScripts();

                webview.evaluateJavascript("window.velvino.hasVideo()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript passes back a JSON-encoded value, so a true boolean
                        // arrives as the text "true".
                        if (!"true".equals(value)) return;
                        // The tab may have been destroyed before the script answered.
                        if (webview == null) return;

                        JSONObject req = new JSONObject();
                        req.put("url", webview.getUrl());
                        RequestParams params = new RequestParams();
                        // The lookup runs in the background, so no loading indicator is shown.
                        params.showLoading = false;
                        RequestHelper.send((Activity) Tab.this.getContext(), "https://api.service.example/app/core/extract/v1", req, params, new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject resp, int statusCode) {
                                if (webview != null) {
                                    webview.evaluateScript(resp.getString("script"), result -> animateExtractButton(result));
                                }
                            }

                            private void animateExtractButton(JSONObject result) {
                                // Only a non-empty video list triggers the animation: a 16 px
                                // diagonal shift that CycleInterpolator(6) swings back and forth
                                // six times over 800 ms.
                                if (!result.getJSONArray("video").isEmpty()) {
                                    if (extractButton != null) {
                                        Animation anim = new TranslateAnimation(0, 16, 0, 16);
                                        anim.setInterpolator(new CycleInterpolator(6));
                                        anim.setDuration(800);
                                        extractButton.startAnimation(anim);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onDownloadStart(String url, String contentDisposition, String mimeType, long contentLength) {
                try {
                    // an opaque uri (data:, blob:) has no path
                    String path = StringUtils.defaultString(Uri.parse(url).getPath());
                    // A download counts as video when the url path ends in .m3u8, .mpd or .mp4, or
                    // the mime type is mp4 or mpegurl; those are queued with the page url and the
                    // file url, and everything else only shows an alert.
                    if (path.endsWith(".m3u8")
                            || path.endsWith(".mpd")
                            || path.endsWith(".mp4")
                            || "video/mp4".equals(mimeType)
                            || "application/x-mpegurl".equals(mimeType)
                    ) {
                        DownloadInfo info = new DownloadInfo(webview.getUrl(), url);
                        DownloadFragment.addDownload((BaseActivity) Tab.this.getContext(), info);
                    } else {
                        DialogUtils.alert((Activity) Tab.this.getContext(), "doesn't allow to download files. Please use Sample Browser instead.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongPress(DomInfo domInfo) {
                // The menu appears only for long presses on links.
                if (StringUtils.isEmpty(domInfo.aHref)) return;

                List<String> btns = new LinkedList<>();
                btns.add(Tab.this.getContext().getString(StringRes.open_in_new_tab));
                btns.add(Tab.this.getContext().getString(StringRes.open_in_background));
                btns.add(Tab.this.getContext().getString(StringRes.copy_link));
                // The chosen index follows the order of btns, matching the cases in
                // onMenuItemSelected.
                DialogUtils.showOptions((Activity) Tab.this.getContext(), null, btns.toArray(new String[btns.size()]), which -> {
                    onMenuItemSelected(domInfo, which);
                });
            }

            @Override
            public void onGoBack() {
                // Back from the page follows the same rule as the back action: go back in history,
                // or close the tab when there is none.
                Tab.this.goBack();
            }

            @Override
            public void onPageStarted(String url) {
                // The script is also injected at page start, so it is present before the page
                // finishes loading.
                Tab.this.injectScripts();
            }

            @Override
            public void onProgressChanged(int newProgress) {
                // Below 100 the page is still loading, so the stop button replaces reload; at 100
                // they swap back and the bar is hidden.
                if (newProgress < 100) {
                    // 加载中
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(VISIBLE);
                    reloadButton.setVisibility(GONE);
                    stopButton.setVisibility(VISIBLE);
                } else {
                    // 加载完成
                    progressBar.setVisibility(GONE);
                    reloadButton.setVisibility(VISIBLE);
                    stopButton.setVisibility(GONE);
                }
            }

            @Override
            public void onReceivedTitle(String title) {
                titleText.setText(title);
            }

            @Override
            public void onCloseWindow() {
                // A page that closes its own window removes this tab, and Browser selects a
                // neighbour if it was current.
                browser.removeTab(tabId);
            }

            private void onMenuItemSelected(DomInfo domInfo, Integer which) {
                switch (which) {
                    case 0:
                        // 在新标签打开
                        browser.addTab(false).loadUrl(domInfo.aHref);
                        break;
                    case 1:
                        // 标签后台打开
                        browser.addTab(true).loadUrl(domInfo.aHref);
                        Toast.makeText(Tab.this.getContext(), "open tab in background", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // 复制链接
                        DeviceUtils.copyToClipboard(Tab.this.getContext(), domInfo.aHref);
                        Toast.makeText(Tab.this.getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        // 给 RequestMonitor 添加配置
        RequestMonitor requestMonitor = webview.getRequestMonitor();
        // Only entries whose type is "Video" are registered as matchers; other types are ignored,
        // and a null array adds none.
        JSONArray extendMatchers = AppConfig.getExtendMatchers(getContext());
        if (extendMatchers != null) {
            for (int i = 0; i < extendMatchers.size(); i++) {
                JSONObject item = extendMatchers.getJSONObject(i);
                String type = item.getString("type");
                if ("Video".equals(type)) {
                    requestMonitor.addMatcher(MatcherType.Video, item.getString("siteMatcher"), item.getString("ruleMatcher"));
                }
            }
        }

        // 绑定事件
        titleText.setOnClickListener(v -> onUrlClicked(v));
        reloadButton.setOnClickListener(v -> onReloadClicked(v));
        stopButton.setOnClickListener(v -> onStopClicked(v));
        ((View) tabCountText.getParent()).setOnClickListener(v -> onTabCountClicked(browser, v));
        layout.findView(ResId.bookmark).setOnClickListener(v -> onBookmarkClicked(v));
        layout.findView(ResId.hide_tabs).setOnClickListener(v -> onTabsButtonClicked(browser, v));
        extractButton.setOnClickListener(v -> onExtractClicked(v));
        layout.findView(ResId.menu).setOnClickListener(v -> onMenuClicked(v));
    }

    private static void onTabCountClicked(Browser browser, View v) {
        browser.showTabList();
    }

    private void onBookmarkClicked(View v) {
        String title = webview.getTitle();
        String url = webview.getUrl();
        Bitmap icon = webview.getFavicon();
        // Pages without a title or url are not bookmarked.
        if (StringUtils.isEmpty(title)) return;
        if (StringUtils.isEmpty(url)) return;

        Bookmark.addBookmark(title, url, ImageUtils.toDataUrl(icon));
        Toast.makeText(getContext(), "save to bookmark", Toast.LENGTH_SHORT).show();
    }

    private static void onTabsButtonClicked(Browser browser, View v) {
        browser.hideAllTabs();
    }

    private void onExtractClicked(View v) {
        if (webview == null) return;
        if (StringUtils.isEmpty(webview.getUrl())) return;

        String url = webview.getUrl();
        JSONObject req = new JSONObject();
        req.put("url", url);
        // ExtractCallback keeps this url, so the reply is matched to the page that was current
        // when the request was sent.
        RequestHelper.sendWithLoading((Activity) getContext(), "https://api.service.example/app/core/extract/v1", req, new ExtractCallback(Tab.this, url));
    }

    private void onMenuClicked(View v) {
        MoreMenuActions.showMoreMenu(this);
    }

    private void injectScripts() {
        // The script is built with the current adBlockEnabled value; its return value is not used.
        webview.evaluateJavascript(AppConfig.getVelvinoScript(getContext(), webview, adBlockEnabled), null);
    }

    private void loadInputUrl(String inputUrl) {
        String url = inputUrl;
        if (!CommonUtils.isHttpUrl(inputUrl)) {
            // 补全请求协议
            url = "http://" + inputUrl;
        }
        webview.loadUrl(url);
    }

    private void onUrlClicked(View v) {
        UrlDialog.show((BaseActivity) getContext(), webview.getUrl(), s -> loadInputUrl(s));
    }

    private void onReloadClicked(View v) {
        reloadPage();
    }

    private void onStopClicked(View v) {
        webview.stopLoading();
    }

    /**
     * 加载指定 url
     */
    public void loadUrl(String url) {
        // A null or empty url is ignored.
        if (StringUtils.isEmpty(url)) return;
        webview.loadUrl(url);
    }

    /**
     * 暂停 webview
     */
    public void pause() {
        webview.onPause();
    }

    /**
     * 恢复 webview
     */
    public void resume() {
        webview.onResume();
    }

    /**
     * 重新加载页面
     */
    public void reloadPage() {
        if (webview == null) return;

        // The setting is read again so that a change to ad blocking takes effect on reload;
        // loading is stopped before reloading.
        adBlockEnabled = Setting.isAdBlockEnabled();
        webview.stopLoading();
        webview.reload();
    }

    /**
     * 显示 tab
     */
    protected void showTab() {
        setVisibility(VISIBLE);
        // Showing resumes the webview and hideTab pauses it, so hidden tabs do not keep running.
        resume();
    }

    /**
     * 获取 tab id
     */
    public String getTabId() {
        return tabId;
    }

    /**
     * 获取标题
     */
    public String getTitle() {
        if (webview != null) {
            String webTitle = webview.getTitle();
            if (StringUtils.isNotEmpty(webTitle)) {
                return webTitle;
            }
        }
        // Used as the title when there is no webview or the page has no title.
        return "blank";
    }

    /**
     * 获取 url
     */
    public String getUrl() {
        if (webview != null) {
            return webview.getUrl();
        }
        return null;
    }

    /**
     * 获取 webview
     */
    public CommonWebView getWebview() {
        return webview;
    }

    /**
     * 关闭 tab
     */
    protected void destroyTab() {
        setVisibility(GONE);

        // The webview is nulled after destroy, so later callbacks and methods that check it see
        // the tab as closed.
        if (webview != null) {
            webview.destroy();
            webview = null;
        }

        TabStore.remove(browser, this, null);
    }

    /**
     * 设置 tab 数量
     */
    protected void setTabCount(int tabCount) {
        // The count is shown as plain decimal text.
        tabCountText.setText(tabCount + "");
    }

    /**
     * 返回上一页
     */
    public void goBack() {
        if (webview == null) return;

        // With no page to go back to, the tab closes itself through Browser.removeTab.
        if (webview.canGoBack()) {
            webview.stopLoading();
            webview.goBack();
        } else {
            // 无法后退，关闭标签
            browser.removeTab(tabId);
        }
    }

    /**
     * 返回下一页
     */
    public void goForward() {
        if (webview == null) return;

        // Does nothing when there is no forward history.
        if (webview.canGoForward()) {
            webview.stopLoading();
            webview.goForward();
        }
    }

    /**
     * 隐藏 tab
     */
    protected void hideTab() {
        setVisibility(GONE);
        pause();
    }
}
