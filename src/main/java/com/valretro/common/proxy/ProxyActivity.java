package com.valretro.common.proxy;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The one registered activity behind every page: creates the page named in the "page" extra and
 * forwards its lifecycle to it.
 */
public class ProxyActivity extends BaseActivity {

    private ActivityLauncher page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(ActivityLauncher.EXTRA_PAGE);
        try {
            page = (ActivityLauncher) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot open page " + name, e);
        }
        page.attach(this);
        page.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
    }

    @Override
    protected void onDestroy() {
        page.onDestroy();
        super.onDestroy();
    }
}
