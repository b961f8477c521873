/*
 * Lists subtitle search results passed in as a JSON string and, on tap, downloads the chosen one
 * either to return it to the caller or to save it where the user chooses. pickSubtitle serializes
 * the SubtitleInfo list into the launch intent, and onCreate parses it back into the private
 * Subtitle class, so its field names must match the JSON property names. "Download" finishes the
 * activity with a SubtitleUri for the downloaded file; "Save As" copies the file to a document the
 * user creates and leaves the activity open. The caller's callback runs only on a successful
 * result.
 */
package com.valretro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.juicer.view.JListView;

import base.ActivityResultCallback;
import base.BaseActivity;

import app.subtitle.SubtitleService;
import app.util.CommonUtils;
import app.util.DialogUtils;
import app.util.DocumentPicker;
import app.util.FileHelper;

import core.IdRes;
import core.LayoutRes;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

public final class SubtitleDownloadActivity extends ActivityLauncher {

    private JListView list;

    private void showDownloadChoice(Subtitle subtitle) {
        // which is the option index, 0 for Download and 1 for Save As; both first download the
        // file.
        DialogUtils.showOptions(getActivity(), null, new String[]{"Download", "Save As"}, (which) -> {
            downloadZip(subtitle, which);
        });
    }

    private void saveToUri(File f, Uri uri) {
        try {
            FileHelper.copyFileToUri(getActivity(), f, uri, null);
            Toast.makeText(getActivity(), "save success", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "save file error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onFileReady(Integer which, Subtitle subtitle, File f) {
        // Index 0 is Download; any other index takes the Save As path.
        if (which == 0) {
            SubtitleUri subtitleUri = new SubtitleUri();
            // Stored as a string so SubtitleUri stays plainly Serializable; the display name comes
            // from the subtitle entry, not the downloaded file.
            subtitleUri.uri = Uri.fromFile(f).toString();
            subtitleUri.name = subtitle.fileName;

            Intent data = new Intent();
            data.putExtra("subtitleUri", subtitleUri);
            getActivity().setResult(Activity.RESULT_OK, data);

            finish();
        } else {
            // Both the MIME type and the suggested document name come from the subtitle's file
            // name.
            DocumentPicker.createDocument(getActivity(), FileHelper.getMimeType(subtitle.fileName), subtitle.fileName, (uri) -> {
                saveToUri(f, uri);
            });
        }
    }

    private void downloadZip(Subtitle subtitle, Integer which) {
        // The callback receives the downloaded file and passes on the option chosen earlier.
        SubtitleService.downloadSubtitle(getActivity(), true, subtitle.zipDownloadLink, (f) -> {
            onFileReady(which, subtitle, f);
        });
    }

    private void addSubtitleItem(Subtitle subtitle) {
        JSONObject item = new JSONObject();
        item.put("title", subtitle.fileName);
        // Labels are built here as display text, for example a rating of 8.5 becomes "rating 8.5".
        item.put("rating", "rating " + subtitle.subtitleRating);
        item.put("downloadNum", "download " + subtitle.downloadsNo);
        // Combines format and readable size, for example "srt/" followed by the formatted byte
        // count.
        item.put("format", subtitle.format + "/" + CommonUtils.formatFileSize(subtitle.subtitleSize));
        // Keeps the whole Subtitle on the item so the click listener can read it back under "obj".
        item.put("obj", subtitle);
        this.list.addItem(item, LayoutRes.itemSubtitle, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(LayoutRes.activitySubtitleDownload);

        list = findView(IdRes.listView, JListView.class);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject item, int position) {
                showDownloadChoice(item.getObject("obj", Subtitle.class));
            }
        });

        // JSON string written by pickSubtitle under the same key.
        String info = getIntent().getStringExtra("subtitleInfoList");
        JSON.parseArray(info, Subtitle.class)
                .forEach(this::addSubtitleItem);
        // The adapter is refreshed once here after all items are added.
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Result handed back through intent extras, hence Serializable; uri is the string form of a
     * Uri.
     */
    public static class SubtitleUri implements Serializable {
        public String uri;
        public String name;
    }

    /**
     * Target of the JSON parse in onCreate; fields are filled by matching property names from the
     * serialized SubtitleInfo list.
     */
    private static class Subtitle implements Serializable {
        public String fileName;
        public int subtitleSize;
        public String zipDownloadLink;
        public int downloadsNo;
        public String language;
        public double subtitleRating;
        public String format;
    }

    public static void pickSubtitle(BaseActivity host, List<SubtitleInfo> subtitleList, Consumer<SubtitleUri> callback) {
        host.launchForResult(new ActivityResultCallback<SubtitleUri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = ActivityLauncher.createIntent(context, SubtitleDownloadActivity.class);
                intent.putExtra("subtitleInfoList", JSON.toJSONString(subtitleList));
                return intent;
            }

            @Override
            public SubtitleUri parseResult(int resultCode, Intent data) {
                // Reads the result under the same "subtitleUri" key that onFileReady writes.
                return (SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

            @Override
            public void onResult(boolean success, SubtitleUri data) {
                if (success) {
                    callback.accept(data);
                }
            }
        });
    }
}
