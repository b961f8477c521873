/*
 * Lets the user pick one video and one audio representation from a DASH manifest and hands their
 * ids back to the caller. start writes the Mpd as JSON to a cache file, and onCreate reads that
 * file, deletes it, rebuilds the Mpd and fills two single-choice lists from its adaptation sets.
 * ok then collects the selected ids into an MPDResolutionInfo result. Each list row keeps its own
 * "selected" flag in its JSON data, and the click handlers clear the other rows so that only the
 * clicked one stays selected. createIntent must write the file before onCreate runs, because
 * onCreate finishes at once when the file is missing.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Representation;
import com.valretro.juicer.view.JListView;

import base.BaseActivity;
import base.ActivityResultCallback;

import app.feature.stub.ViewIds;
import app.feature.stub.ViewTypes;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

public class DashResolutionActivity extends ActivityLauncher {

    /**
     * Holds rows built from adaptation sets whose contentType is video; each row's data carries
     * the representation id that ok reads back.
     */
    private JListView videoList;

    private JListView audioList;

    /**
     * Rebuilt from the cache file in onCreate, and still null if the activity finishes early
     * because the file is missing.
     */
    private Mpd mpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(ViewTypes.activity_dash_resolution);
        try {
            // Same path that createIntent in start writes to, so both sides must agree on it.
            File intentDataFile = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            if (!intentDataFile.exists()) {
                // Without the handed-over file there is nothing to show, so the activity closes
                // before any view lookup.
                finish();
                return;
            }
            String json = FileUtils.readFileToString(intentDataFile, "utf-8");
            // Deleting right after reading means the data is used only once, so a recreated
            // activity finds no file and finishes.
            intentDataFile.delete();
            mpd = JSON.parseObject(json, Mpd.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Points every Representation at its enclosing AdaptationSet before any rows are built, so
        // getSummaryInfo below runs with that field set.
        mpd.period.adaptationSetList.forEach(adaptationSet -> bindRepresentations(adaptationSet));

        videoList = findView(ViewIds.video_list, JListView.class);
        audioList = findView(ViewIds.audio_list, JListView.class);
        audioList.setEmptyView(findView(ViewIds.audio_empty_view));

        // Clearing every row and then marking the clicked one leaves a single selected row. With
        // three rows, clicking index 2 leaves the flags false, false, true.
        videoList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject json, int index) {
                for (JListView.Item item : videoList.getAdapter().getItems()) {
                    item.data.put("selected", false);
                }
                json.put("selected", true);
                videoList.getAdapter().notifyDataSetChanged();
            }
        });

        audioList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject json, int index) {
                for (JListView.Item item : audioList.getAdapter().getItems()) {
                    item.data.put("selected", false);
                }
                json.put("selected", true);
                audioList.getAdapter().notifyDataSetChanged();
            }
        });

        for (AdaptationSet adaptationSet : mpd.period.adaptationSetList) {
            if (AdaptationSet.ContentType_Video.equals(adaptationSet.contentType)) {
                for (Representation representation : adaptationSet.representationList) {
                    JSONObject json = new JSONObject();
                    json.put("id", representation.id);
                    json.put("icon", ViewIds.banner_text);
                    json.put("text", representation.getSummaryInfo());
                    // Only the first row added across all video sets is selected, because the list
                    // is empty just then. Every later row gets false, so a default choice exists
                    // without a click.
                    json.put("selected", videoList.getAdapter().getItems().isEmpty());
                    videoList.addItem(json, ViewTypes.item_dash_resolution, false);
                }
                videoList.getAdapter().notifyDataSetChanged();
            }
            else if (AdaptationSet.ContentType_Audio.equals(adaptationSet.contentType)) {
                for (Representation representation : adaptationSet.representationList) {
                    JSONObject json = new JSONObject();
                    json.put("id", representation.id);
                    json.put("icon", ViewIds.ic_pro_banner_bg);
                    json.put("text", representation.getSummaryInfo());
                    json.put("selected", audioList.getAdapter().getItems().isEmpty());
                    audioList.addItem(json, ViewTypes.item_dash_resolution, false);
                }
                audioList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private static void bindRepresentations(AdaptationSet adaptationSet) {
        adaptationSet.representationList.forEach(item -> bind(adaptationSet, item));
    }

    private static void bind(AdaptationSet adaptationSet, Representation representation) {
        representation.adaptationSet = adaptationSet;
    }

    /**
     * Takes the first row flagged selected in each list. If a list has no rows, its id stays
     * unset: with an empty audio list only videoRepresentationId is filled.
     */
    public void ok(View view) {
        Intent data = new Intent();
        MPDResolutionInfo resolutionInfo = new MPDResolutionInfo();

        for (JListView.Item item : videoList.getAdapter().getItems()) {
            boolean selected = item.data.getBooleanValue("selected");
            if (selected) {
                resolutionInfo.videoRepresentationId = item.data.getString("id");
                break;
            }
        }

        for (JListView.Item item : audioList.getAdapter().getItems()) {
            boolean selected = item.data.getBooleanValue("selected");
            if (selected) {
                resolutionInfo.audioRepresentationId = item.data.getString("id");
                break;
            }
        }

        // Stored as a Serializable extra under the key that parseResult reads back.
        data.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Entry point for callers. The callback runs only when onResult reports success, so a
     * cancelled pick calls nothing.
     */
    public static void start(BaseActivity activity, Mpd mpd, Consumer<MPDResolutionInfo> callback) {
        activity.launchForResult(new ActivityResultCallback<MPDResolutionInfo>() {

            @Override
            public Intent createIntent(Context context) {
                // the manifest is handed over through a cache file instead of the intent extras
                try {
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if (file.exists()) {
                        // Removes a stale file left by an earlier launch before the new manifest
                        // is written.
                        file.delete();
                    }
                    FileUtils.writeStringToFile(file, JSON.toJSONString(mpd), "utf-8");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // The intent itself carries no data, so the started activity depends on the cache
                // file alone.
                return ActivityLauncher.createIntent(activity, DashResolutionActivity.class);
            }

            @Override
            public void onResult(boolean success, MPDResolutionInfo mpdResolutionInfo) {
                if (success) {
                    callback.accept(mpdResolutionInfo);
                }
            }

            @Override
            public MPDResolutionInfo parseResult(int resultCode, Intent data) {
                // Casts back the object that ok stored under "resolutionInfo".
                return (MPDResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

        });
    }
}
