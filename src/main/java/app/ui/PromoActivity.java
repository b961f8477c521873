/*
 * Shows a promotional screen from a fixed layout, and its button handler opens the store page for
 * one fixed package id; launch is the static entry that starts it from any Context.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.proxy.ActivityLauncher;

import app.util.DeviceUtils;

import app.resource.ResLayout;

import app.bookmark.BaseProxyActivity;

public final class PromoActivity extends BaseProxyActivity {

    public static void launch(Context context) {
        context.startActivity(ActivityLauncher.createIntent(context, PromoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentLayout(ResLayout.activityPromo);
    }

    public void goToPlay(View v) {
        DeviceUtils.openStore(this.getContext(), "com.valretro.velvino.pro");
    }

}
