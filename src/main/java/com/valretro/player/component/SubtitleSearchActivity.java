/*
 * Lets the user edit a search keyword and pick a language from a list; tapping a language runs a
 * subtitle search and opens SubtitleDownloadActivity with the results. launchSearch starts this
 * screen with the title as the initial keyword. The SubtitleUri chosen on the download screen is
 * set as this activity's result and then reaches the caller's callback, so a choice passes through
 * two activities under the same "subtitleUri" key. Nothing is returned if the user leaves without
 * a successful choice.
 */
package com.valretro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.juicer.view.JListView;

import base.ActivityResultCallback;
import base.BaseActivity;

import app.subtitle.SubtitleService;
import app.util.LanguageUtils;

import app.util.ThreadUtil;

import core.IdRes;
import core.LayoutRes;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class SubtitleSearchActivity extends ActivityLauncher {

    private EditText keywordInput;
    private JListView listView;

    private void addLanguage(String text) {
        JSONObject item = new JSONObject();
        item.put("text", text);

        this.listView.addItem(item, LayoutRes.itemLanguage, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(LayoutRes.activitySubtitleSearch);

        keywordInput = findView(IdRes.keywordInput, EditText.class);
        listView = findView(IdRes.listView, JListView.class);

        // Starts from the title given to launchSearch; the user may edit it before picking a
        // language.
        keywordInput.setText(getIntent().getStringExtra("title"));

        // Each language display name becomes one list item under "text", read back in onListClick.
        LanguageUtils.getLanguageNames().forEach(this::addLanguage);
        listView.getAdapter().notifyDataSetChanged();

        listView.setOnListClickListener(new JListView.OnListClickListener() {

            // Passes the download screen's result on unchanged and closes, so the caller of
            // launchSearch receives it.
            private void returnResult(SubtitleDownloadActivity.SubtitleUri data) {
                Intent intent = new Intent();
                intent.putExtra("subtitleUri", data);
                getActivity().setResult(Activity.RESULT_OK, intent);

                finish();
            }

            private void openSubtitleList(List<SubtitleInfo> subtitleList) {
                SubtitleDownloadActivity.pickSubtitle(getActivity(), subtitleList, (data) -> {
                    returnResult(data);
                });
            }

            private void runSearch(String keyword, String subLanguage) {
                SubtitleService.searchSubtitles(getActivity(), true, keyword, subLanguage, (subtitleList) -> {
                    openSubtitleList(subtitleList);
                });
            }

            @Override
            public void onListClick(View view, JSONObject obj, int position) {
                String keyword = keywordInput.getText().toString().trim();
                // The language code is the first three letters of the display name in lower case,
                // for example "English" gives "eng".
                String subLanguage = obj.getString("text").toLowerCase().substring(0, 3);
                // A keyword that is empty after trimming, such as only spaces, stops here without
                // a search.
                if (StringUtils.isEmpty(keyword)) {
                    Toast.makeText(getActivity(), "keyword is null", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The search is started from the UI thread; its results open the download screen.
                ThreadUtil.runOnUiThread(getActivity(), () -> {
                    runSearch(keyword, subLanguage);
                });
            }
        });
    }

    public static void launchSearch(BaseActivity host, String title, Consumer<SubtitleDownloadActivity.SubtitleUri> callback) {
        host.launchForResult(new ActivityResultCallback<SubtitleDownloadActivity.SubtitleUri>() {

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ActivityLauncher.createIntent(context, SubtitleSearchActivity.class);
                intent.putExtra("title", title);
                return intent;
            }

            @Override
            public SubtitleDownloadActivity.SubtitleUri parseResult(int resultCode, Intent data) {
                // Reads the result under the key returnResult writes.
                return (SubtitleDownloadActivity.SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

            @Override
            public void onResult(boolean success, SubtitleDownloadActivity.SubtitleUri data) {
                if (success) {
                    callback.accept(data);
                }
            }
        });
    }
}
