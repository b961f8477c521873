/*
 * Shows the languages from Setting.getLanguageList as rows of a JListView; a tap builds a
 * Setting.Language back from the row's stored title and lan, saves it and closes the screen.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.R;
import app.bookmark.BaseProxyActivity;
import app.resource.ResId;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.juicer.view.JListView;
import com.velvino.core.Setting;

/**
 * Language list. The tapped language is stored with Setting.setLanguage and the page closes.
 */
public final class LanguageActivity extends BaseProxyActivity {

    public static void launch(Context context) {
        context.startActivity(ActivityLauncher.createIntent(context, LanguageActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.language);

        JListView languageList = findView(ResId.list, JListView.class);
        // The listener is set before the rows are added; each row's JSONObject carries the two
        // fields the listener reads back.
        languageList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                Setting.setLanguage(new Setting.Language(item.getString("title"), item.getString("lan")));
                finish();
            }
        });
        for (Setting.Language language : Setting.getLanguageList()) {
            JSONObject item = new JSONObject();
            item.put("title", language.title);
            item.put("lan", language.lan);
            languageList.addItem(item, R.layout.language_item, false);
        }
        // The adapter is told once, after the last row is added, that its data changed.
        languageList.getAdapter().notifyDataSetChanged();
    }
}
