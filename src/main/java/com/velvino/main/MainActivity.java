/*
 * Hosts the app's three main screens, a browser, downloads and an album, in a pager with swiping
 * turned off, so pages change only through tab() and back handling. After the license check calls
 * back, startup requests notification permission, fetches remote config that refreshes scripts and
 * may offer an update, and may schedule a rating prompt. Back navigation first returns to the
 * browser page, then steps back in the current browser tab, and finally asks whether to exit and
 * optionally wipe browsing data.
 */
package com.velvino.main;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import base.BaseApplication;
import app.base.MainBaseActivity;
import app.browser.AlbumFragment;
import app.browser.BrowserFragment;
import app.browser.DownloadFragment;
import app.bookmark.AdBlockFilter;
import app.bookmark.AppConfig;
import app.bookmark.RequestHelper;
import base.BaseActivity;
import license.LicenseVerifier;
import helper.ListHelper;
import app.network.RequestParams;
import app.network.ResponseCallback;
import app.resource.ResLayout;
import app.resource.ResId;
import app.ui.ClearDataActivity;
import app.util.AppInfo;
import app.util.DeviceUtils;
import app.util.DialogTask;
import app.util.DialogUtils;
import app.util.PermissionUtils;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JViewPager;
import com.velvino.browser.Tab;

public final class MainActivity extends MainBaseActivity {
    private LinearLayout tabBar;
    private JViewPager viewPager;

    /**
     * Because super is skipped, the saved bundle carries no fragment state, so a recreated
     * activity builds its pages afresh through createFragment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 故意不调用 super，不保存实例状态
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BaseApplication.getInstance(this).prepare();
        super.onCreate(savedInstanceState);

        // The compat splash screen is installed only below API 31 (S).
        if (DeviceUtils.getSdkVersion() < Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(this);
        }

        setContentView(ResLayout.activityMain);

        tabBar = findView(ResId.tabBar, LinearLayout.class);

        viewPager = findView(ResId.viewPager, JViewPager.class);
        viewPager.setDisableScroll(true);
        // A limit of 3 is at least the page count, so no page is destroyed while another one is
        // shown.
        viewPager.setOffscreenPageLimit(3);

        // notifyDataSetChanged runs once, after all three pages are added; createFragment maps 0
        // to the browser, 1 to downloads and 2 to the album, and later code casts getItem(0) and
        // getItem(2) on that basis.
        for (int i = 0; i < 3; i++) {
            viewPager.addPage(new JViewPager.Page("") {
                @Override
                public Fragment createFragment(int position, String title) {
                    switch (position) {
                        case 0:
                            // 浏览器搜索界面
                            return BrowserFragment.newInstance();
                        case 1:
                            return DownloadFragment.newInstance();
                        case 2:
                            return AlbumFragment.newInstance();
                    }
                    return null;
                }
            }, false);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each tab bar child is expected to be a LinearLayout whose first child is an
                // ImageView; only the one at the selected index is marked selected.
                for (int i = 0; i < tabBar.getChildCount(); i++) {
                    ((ImageView) ((LinearLayout) tabBar.getChildAt(i)).getChildAt(0)).setSelected(i == position);
                }

                // The album page refreshes every time it is selected; any exception, including a
                // failed cast, is logged and ignored.
                if (position == 2) {
                    try {
                        ((AlbumFragment) viewPager.getAdapter().getItem(position)).refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Selecting page 0 while the pager is already on page 0 does not fire onPageSelected, so
        // the first icon is marked selected by hand. initStartup is handed to the license verifier
        // as a callback rather than called here, so all startup work depends on that callback
        // running.
        tab(tabBar.getChildAt(0));
        ((ImageView) ((LinearLayout) tabBar.getChildAt(0)).getChildAt(0)).setSelected(true);

        /**
         * 整个 App 初始化的核心方法
         */
        LicenseVerifier.verify(this, BaseApplication.getInstance(this).getLicenseKey(), AppConfig.getPlayStoreUrl(this), this::initStartup);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents go to the browser page, which relies on position 0 holding a
        // BrowserFragment.
        super.onNewIntent(intent);
        ((BrowserFragment) viewPager.getAdapter().getItem(0)).handleIntent(intent);
    }

    /**
     * 拉取远程配置
     */
    private void fetchRemoteConfig() {
        // The request body carries only the app's version code; no loading indicator is shown and
        // caching is enabled for this request.
        JSONObject body = new JSONObject();
        // 版本代码
        body.put("versionCode", AppInfo.getVersionCode(this));

        RequestParams params = new RequestParams();
        params.showLoading = false;
        params.cacheEnabled = true;
        RequestHelper.send(this, "https://config.service.example/core/config/v2", body, params, new ResponseCallback() {

            private void reloadAdBlockRules(BaseActivity activity, String scriptName) {
                AdBlockFilter.loadRules(activity);
            }

            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                // The new config is stored first, so the script and version sections read below
                // come from the updated config.
                AppConfig.updateConfig(response.getString("config"));

                // 更新
                JSONObject script = AppConfig.getJsonObject(MainActivity.this, "script");
                // Each script entry is passed to updateScript; only the adblockRule entry gets a
                // callback, which reloads the ad block rules once that script is updated.
                for (String key : script.keySet()) {
                    if ("adblockRule".equals(key)) {
                        AppConfig.updateScript(MainActivity.this, script.getString(key), scriptName -> reloadAdBlockRules(MainActivity.this, scriptName));
                    } else {
                        AppConfig.updateScript(MainActivity.this, script.getString(key), null);
                    }
                }

                // 是否可以升级
                JSONObject obj = AppConfig.getJsonObject(MainActivity.this, "version");
                // getBooleanValue yields false when canUpdate is missing, so no dialog appears
                // without it.
                if (obj.getBooleanValue("canUpdate")) {
                    DialogUtils.confirm(MainActivity.this, obj.getString("remark"), confirm -> {
                        if (confirm) {
                            // 打开一个升级页面
                            String url = obj.getString("url");
                            // A store details link opens in the store app using its id query
                            // parameter; any other link goes to openUrl.
                            if (url.startsWith("https://play.google.com/store/apps/details")) {
                                DeviceUtils.openStore(MainActivity.this, Uri.parse(url).getQueryParameter("id"));
                            } else {
                                DeviceUtils.openUrl(MainActivity.this, url);
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * 启动后的初始化
     */
    private void initStartup() {

        // 请求权限
        PermissionUtils.requestNotificationPermission(this, allow -> {
        });


        // 拉取远程配置
        fetchRemoteConfig();


        // 引导评分
        showRateDialog();
    }


    /**
     * 引导评分界面
     */
    private void showRateDialog() {
        // 首先判断是否有下载
        if (!KeyValueUtil.getBoolean("Download_Notice_Rate", true) || ListHelper.getDownloadCount() <= 0) {
            // Reached when the Download_Notice_Rate flag is false or there are no downloads; the
            // flag defaults to true until the rating dialog is dismissed.
            return;
        }

        // 延迟两秒后显示
        DialogTask.TaskConfig config = new DialogTask.TaskConfig();
        // The background task only sleeps for two seconds with no progress dialog, so onResult
        // builds the rating dialog after that delay.
        config.showDialog = false;
        DialogTask.execute(this, config, new DialogTask.TaskCallback() {
            @Override
            public Object doInBackground(DialogTask.TaskRunner taskRunner) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // 打开评分页面
            private void openRatePage(Dialog dialog, View v) {
                DeviceUtils.openUrl(MainActivity.this, AppConfig.getPlayStoreUrl(MainActivity.this));
                DialogUtils.dismiss(dialog);
            }

            @Override
            public void onResult(Object data) {
                Dialog dialog = DialogUtils.createDialog(MainActivity.this, ResLayout.rateDialog);
                dialog.getWindow().getDecorView().getRootView().findViewById(ResId.rateButton).setOnClickListener(v -> openRatePage(dialog, v));
                // Any dismissal, including the one that follows tapping rate, clears the flag, so
                // the prompt is not shown again.
                dialog.setOnDismissListener(dialog1 -> KeyValueUtil.put("Download_Notice_Rate", false));
                DialogUtils.show(dialog);
            }
        });
    }

    /**
     * Finds v's index among its parent's children and shows that page; a view not found among them
     * falls back to page 0.
     */
    public void tab(View v) {
        int index = 0;
        LinearLayout parent = (LinearLayout) v.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == v) {
                index = i;
                break;
            }
        }
        viewPager.setCurrentItem(index, false);
    }

    private void dismissDialog(Dialog dialog, View v) {
        DialogUtils.dismiss(dialog);
    }

    private void confirmExit(Dialog dialog, CheckBox cb, View v) {
        DialogUtils.dismiss(dialog);

        // 是否清空数据
        if (cb.isChecked()) {
            // A checked box clears history, cookies, form data, storage and cache before the
            // activity finishes; unchecked, it just finishes.
            ClearDataActivity.ClearDataOptions options = new ClearDataActivity.ClearDataOptions();
            options.clearHistory = true;
            options.clearCookies = true;
            options.clearFormData = true;
            options.clearStorage = true;
            options.clearCache = true;
            ClearDataActivity.clearData(this, options);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // 当前不是第一页
        if (viewPager.getCurrentItem() != 0) {
            // From any page other than the browser, back first returns to page 0 without
            // animation.
            viewPager.setCurrentItem(0, false);
            return;
        }

        BrowserFragment fragment = (BrowserFragment) viewPager.getAdapter().getItem(0);

        // Whenever a current tab exists, back is passed to it; the exit dialog appears only when
        // there is no current tab.
        Tab tab = fragment.getBrowser().getCurrTab();
        if (tab != null) {
            tab.goBack();
        } else {
            // 弹窗询问是否关闭
            Dialog dialog = DialogUtils.createDialog(this, ResLayout.exitDialog);
            DialogUtils.show(dialog);

            // Buttons are wired after show; cancel just dismisses, while confirm also receives the
            // checkbox so confirmExit can decide whether to wipe data.
            View view = dialog.getWindow().getDecorView().getRootView();
            CheckBox cb = view.findViewById(ResId.clearDataCheckBox);
            view.findViewById(ResId.cancelButton).setOnClickListener(v -> dismissDialog(dialog, v));
            view.findViewById(ResId.confirmButton).setOnClickListener(v -> confirmExit(dialog, cb, v));
        }
    }
}
