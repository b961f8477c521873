package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.bookmark.BaseProxyActivity;
import app.resource.DialogTheme;
import app.resource.ResId;

import com.valretro.common.proxy.ActivityLauncher;
import com.velvino.entity.SiteSetting;

/**
 * Per-site settings screen. The site key arrives in the "site" extra set by startWithSite.
 */
public final class SiteSettingActivity extends BaseProxyActivity {

    public static void startWithSite(Context context, String site) {
        Intent intent = ActivityLauncher.intentFor(context, SiteSettingActivity.class);
        intent.putExtra("site", site);
        context.startActivity(intent);
    }

    private String site;
    private TextView siteText;
    private SwitchCompat blockOpenTabSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DialogTheme.siteSetting);

        site = getIntent().getStringExtra("site");
        siteText = findView(ResId.siteText, TextView.class);
        blockOpenTabSwitch = findView(ResId.blockOpenTabSwitch, SwitchCompat.class);

        // Stored values load before the listener is attached, so the initial setChecked does not
        // write the value back.
        loadSite();

        blockOpenTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved immediately; there is no separate save step.
                SiteSetting.setBlockOpenTab(site, isChecked);
            }
        });
    }

    private void loadSite() {
        SiteSetting model = SiteSetting.getSiteSetting(site);
        siteText.setText(model.site);
        // blockOpenTab is stored as an int, and only 1 counts as on.
        blockOpenTabSwitch.setChecked(model.blockOpenTab == 1);
    }

}
