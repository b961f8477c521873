package com.valretro.common.proxy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import base.BaseActivity;

/**
 * The one registered activity behind every page: creates the page named in the "page" extra and
 * forwards the lifecycle, back key and results to it.
 */
public class ProxyActivity extends BaseActivity {

    private static final String TAG = "ProxyActivity";

    private ActivityLauncher page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(ActivityLauncher.EXTRA_PAGE);
        try {
            page = (ActivityLauncher) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "cannot open page " + name, e);
            finish();
            return;
        }
        page.attach(this);
        page.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page != null) {
            page.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (page != null) {
            page.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (page != null) {
            page.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (page == null || !page.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!deliverResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            if (page != null) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
