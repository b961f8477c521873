/*
 * One activity with two modes, chosen in onCreate by whether the "site" extra is present. Without
 * it, the screen lists every stored SiteSetting: a tap reopens this activity for that site, and
 * removing a row deletes it from storage. With it, a single switch shows the site's block-open-tab
 * value, and each toggle is written at once.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.R;
import app.bookmark.BaseProxyActivity;
import app.resource.ResLayout;
import app.resource.ResId;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.SiteSetting;

/**
 * Per-site settings screen. The site key arrives in the "site" extra set by startWithSite; launch,
 * without a site, lists the sites that have a setting.
 */
public final class SiteSettingActivity extends BaseProxyActivity {

    public static void launch(Context context) {
        context.startActivity(ActivityLauncher.createIntent(context, SiteSettingActivity.class));
    }

    public static void startWithSite(Context context, String site) {
        Intent intent = ActivityLauncher.createIntent(context, SiteSettingActivity.class);
        intent.putExtra("site", site);
        context.startActivity(intent);
    }

    private String site;
    private TextView siteText;
    private SwitchCompat blockOpenTabSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("site") == null) {
            // Opened from the settings row: the sites that have a setting, each opening its switch.
            showSiteList();
            // Returning here skips the form setup, so site, siteText and the switch stay null in
            // list mode.
            return;
        }
        setContentLayout(ResLayout.siteSetting);

        site = getIntent().getStringExtra("site");
        siteText = findView(ResId.siteText, TextView.class);
        blockOpenTabSwitch = findView(ResId.blockOpenTabSwitch, SwitchCompat.class);

        // Loading before the listener is attached keeps setChecked from firing it and writing back
        // the value just read.
        loadSite();

        blockOpenTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is stored immediately; there is no save step.
                SiteSetting.setBlockOpenTab(site, isChecked);
            }
        });
    }

    private void showSiteList() {
        setContentLayout(R.layout.site_setting_list);
        JListView siteList = findView(ResId.list, JListView.class);
        siteList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // Starts another instance of this activity with the "site" extra, which opens the
                // single-site form.
                startWithSite(getActivity(), item.getString("site"));
            }

            @Override
            public void onItemRemove(View view, JSONObject item, int position) {
                // Removes from storage first, then drops the same position from the adapter data
                // and refreshes, without reloading the list.
                SiteSetting.delete(item.getString("site"));
                siteList.getAdapter().getData().remove(position);
                siteList.getAdapter().notifyDataSetChanged();
            }
        });
        // Each row holds only the "site" key, which the click and remove handlers read back.
        for (SiteSetting setting : SiteSetting.getList()) {
            JSONObject item = new JSONObject();
            item.put("site", setting.site);
            siteList.addItem(item, R.layout.site_setting_item, false);
        }
        siteList.getAdapter().notifyDataSetChanged();
    }

    private void loadSite() {
        SiteSetting model = SiteSetting.getSiteSetting(site);
        siteText.setText(model.site);
        // Only the stored value 1 shows as on; any other value shows off.
        blockOpenTabSwitch.setChecked(model.blockOpenTab == 1);
    }

}
