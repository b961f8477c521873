/*
 * Browses saved history. loadHistory fetches up to 500 entries matching the trimmed search text on
 * a DialogTask and groups them under day headers. Tapping an entry returns its "url" with
 * RESULT_OK, which pickHistoryUrl passes to its callback. The more menu can narrow the list to one
 * site's host or delete one entry. Every change calls loadHistory again, and it reads the current
 * search box, so the filter stays in place after deletes.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.bookmark.BaseProxyActivity;
import app.resource.ResLayout;
import app.resource.ResId;
import app.util.DateFormatter;
import app.util.DialogTask;
import app.util.DialogUtils;
import app.util.KeyboardUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.History;

import base.ActivityResultCallback;
import base.BaseActivity;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class HistoryActivity extends BaseProxyActivity {

    private EditText searchBox;
    private JListView historyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(ResLayout.history);

        searchBox = (EditText) findView(ResId.searchInput);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a load, and only after the keyboard
                // has closed. Returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideKeyboard(getActivity(), new KeyboardUtils.KeyboardCallback() {
                        @Override
                        public void onClosed() {
                            loadHistory();
                        }
                    });
                    return true;
                } else {
                    // Other editor actions are left to default handling.
                    return false;
                }
            }
        });

        historyList = (JListView) findView(ResId.list);
        historyList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject tag, int position) {
                String url = tag.getString("url");
                // Date header rows carry only "title", so their url is null and a tap on them does
                // nothing.
                if (StringUtils.isNotEmpty(url)) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onChildClick(View view, JSONObject tag, int position) {
                if (view.getId() == ResId.moreButton) {

                    DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
                    menu.addItem("More from this Site", new Runnable() {
                        @Override
                        public void run() {
                            openSiteHistory(tag);
                        }
                    });
                    menu.addItem("Delete this History", new Runnable() {
                        @Override
                        public void run() {
                            deleteHistoryItem(tag);
                        }
                    });
                    menu.show();
                }
            }

            private void openSiteHistory(JSONObject tag) {
                String url = tag.getString("url");
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                searchBox.setText(Uri.parse(url).getHost());
                loadHistory();
            }

            // Deletes by stored id, then reloads with the current filter.
            private void deleteHistoryItem(JSONObject tag) {
                History.delete(tag.getLongValue("id"));
                loadHistory();
            }
        });

        loadHistory();
    }

    private void loadHistory() {
        DialogTask.execute(getActivity(), new DialogTask.TaskConfig(), new DialogTask.TaskCallback() {
            @Override
            public Object doInBackground(DialogTask.TaskRunner runner) {
                // Limit of 500 entries, filtered by the search text with surrounding spaces
                // removed.
                return History.getHistory(500, searchBox.getText().toString().trim());
            }

            @Override
            public void onResult(Object result) {
                historyList.getAdapter().clear(false);
                List<History> entries = (List<History>) result;
                // Starting from null means the first entry always gets a header.
                String lastDate = null;
                for (History history : entries) {
                    String date = DateFormatter.format(history.time, "yyyy-MM-dd");
                    // insert a date header whenever the day changes
                    if (!date.equals(lastDate)) {
                        JSONObject object = new JSONObject();
                        object.put("title", date);
                        historyList.addItem(object, ResLayout.historyDateItem, false);
                        lastDate = date;
                    }
                    // The round trip exposes the entry's fields, such as id and url, as tag keys.
                    // "time" is then overwritten with just HH:mm, because the day is already in
                    // the header.
                    JSONObject object = JSON.parseObject(JSON.toJSONString(history));
                    object.put("time", DateFormatter.format(history.time, "HH:mm"));
                    historyList.addItem(object, ResLayout.historyItem, false);
                }
                historyList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public void clear(View v) {
        // onClearConfirmed clears only on a true answer, then reloads.
        DialogUtils.confirm(getActivity(), "Sure to delete all history?", ok -> onClearConfirmed(ok));
    }

    private void onClearConfirmed(Boolean ok) {
        if (ok) {
            History.clear();
            loadHistory();
        }
    }

    /**
     * callback runs only for an ok result; the url comes from the "url" extra set by a row tap.
     */
    public static void pickHistoryUrl(BaseActivity activity, Consumer<String> callback) {
        activity.launchForResult(new ActivityResultCallback<String>() {
            @Override
            public Intent createIntent(Context context) {
                return ActivityLauncher.createIntent(context, HistoryActivity.class);
            }

            @Override
            public void onResult(boolean ok, String result) {
                if (ok) {
                    callback.accept(result);
                }
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }
        });
    }

}
