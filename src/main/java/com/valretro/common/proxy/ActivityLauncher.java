package com.valretro.common.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.layout.LayoutBuilder;
import app.util.PermissionUtils;

import base.BaseActivity;

/**
 * A page: a screen object hosted by ProxyActivity. A page is opened with
 * context.startActivity(ActivityLauncher.createIntent(context, Page.class)); the host creates it,
 * calls onCreate and forwards onResume and onDestroy. Layout onClick names go to the page's public
 * method(View).
 */
public abstract class ActivityLauncher {

    /**
     * Intent extra holding the page class name.
     */
    public static final String EXTRA_PAGE = "page";

    private BaseActivity activity;

    public static Intent createIntent(Context context, Class<?> page) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra(EXTRA_PAGE, page.getName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Runs action once the permission a download needs (notifications) is granted.
     */
    public static void runWhenAllowed(Activity activity, Runnable action) {
        PermissionUtils.requestNotificationPermission((BaseActivity) activity, allowed -> {
            if (allowed) {
                action.run();
            }
        });
    }

    final void attach(BaseActivity host) {
        this.activity = host;
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onResume() {
    }

    protected void onDestroy() {
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public void finish() {
        activity.finish();
    }

    public void setContentLayout(int layoutRes) {
        LayoutBuilder layout = new LayoutBuilder(activity, layoutRes).bind(this);
        activity.setContentView(layout.getView());
    }

    public View findView(int id) {
        return activity.findViewById(id);
    }

    public <T> T findView(int id, Class<T> type) {
        return type.cast(activity.findViewById(id));
    }
}
