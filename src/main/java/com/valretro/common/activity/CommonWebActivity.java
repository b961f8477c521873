/*
 * Page hosted by ProxyActivity that loads the URL from its "url" extra into a CommonWebView. Back
 * steps through the page's history and closes the page once there is none left, and the web view
 * is destroyed along with the page.
 */
package com.valretro.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.WebViewClientAdapter;
import com.valretro.common.webview.WebViewClientBase;

import app.R;
import app.util.CommonUtils;

/**
 * A page showing one web page of the app's site.
 */
public final class CommonWebActivity extends ActivityLauncher {
    /** Site that paths such as "/app-m3u8test.html" are relative to. */
    private static final String SITE_URL = "https://www.company.example/";

    private CommonWebView webview;

    /**
     * Opens a URL, or a path on the app's site.
     */
    public static void start(Context context, String urlOrPath) {
        Intent intent = ActivityLauncher.createIntent(context, CommonWebActivity.class);
        // The address is resolved against SITE_URL before it is stored, so onCreate only has to
        // load the extra as it is.
        intent.putExtra("url", CommonUtils.resolveUrl(SITE_URL, urlOrPath));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_common_web);
        webview = findView(R.id.webview, CommonWebView.class);
        // The empty adapter keeps every default setting of WebViewClientAdapter.
        webview.init(new WebViewClientAdapter() {
        }, new WebViewClientBase(webview) {
            @Override
            public void onGoBack() {
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }
            }
        });
        webview.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Releases the web view's resources when the host activity is destroyed.
        webview.destroy();
    }
}
