/*
 * Lets the user pick an HLS variant stream, one of its audio renditions and any number of its
 * subtitle renditions, and returns them to the caller as an M3U8ResolutionInfo. start serialises
 * the M3U8 to a cache file, and onCreate reads and deletes that file, then lists every
 * EXT_X_STREAM_INF_LIST entry as a video row. The audio list and the subtitle count depend on the
 * selected variant, so reloadAudioTracks rebuilds them at startup and each time the video
 * selection changes. The resolutionInfo field is shared state: selectSubtitle fills its subtitle
 * list, reloadAudioTracks clears it, and ok adds the video fields and audio rendition before
 * sending it back.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.button.MaterialButton;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.ExtXStreamInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.juicer.view.JListView;

import base.BaseActivity;
import base.ActivityResultCallback;

import app.feature.stub.ViewIds;
import app.feature.stub.ViewTypes;
import app.util.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

public class HlsResolutionActivity extends ActivityLauncher {

    private TextView subtitleCountText;

    private MaterialButton subtitleButton;

    private JListView videoList;

    private JListView audioList;

    private M3U8 m3u8;

    /**
     * Created in the constructor so its subtitle list exists before any reload or dialog touches
     * it; ok fills in the rest and returns this same object.
     */
    private M3U8ResolutionInfo resolutionInfo;

    public HlsResolutionActivity() {
        resolutionInfo = new M3U8ResolutionInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(ViewTypes.activity_hls_resolution);
        try {
            // Must match the path that createIntent writes in start.
            File intentDataFile = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            if (!intentDataFile.exists()) {
                finish();
                return;
            }
            String json = FileUtils.readFileToString(intentDataFile, "utf-8");
            // Read once and then removed, so a recreated activity finds no file and finishes.
            intentDataFile.delete();
            m3u8 = JSON.parseObject(json, M3U8.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        subtitleCountText = findView(ViewIds.subtitle_count_text, TextView.class);
        subtitleButton = findView(ViewIds.select_subtitle_button, MaterialButton.class);
        videoList = findView(ViewIds.video_list, JListView.class);
        audioList = findView(ViewIds.audio_list, JListView.class);

        audioList.setEmptyView(findView(ViewIds.audio_empty_view));
        videoList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject json, int index) {
                for (JListView.Item item : videoList.getAdapter().getItems()) {
                    item.data.put("selected", false);
                }
                json.put("selected", true);
                videoList.getAdapter().notifyDataSetChanged();
                // Audio and subtitle groups belong to a variant, so a new video choice rebuilds
                // them and drops any earlier subtitle pick.
                reloadAudioTracks();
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

        for (ExtXStreamInf extXStreamInf : m3u8.EXT_X_STREAM_INF_LIST) {
            JSONObject json = new JSONObject();
            json.put("icon", ViewIds.banner_text);
            json.put("text", extXStreamInf.getSummaryInfo());
            // Only the first variant starts selected, because the list is empty only for that row.
            // This gives selectedIndex a selected row when reloadAudioTracks runs below.
            json.put("selected", videoList.getAdapter().getItems().isEmpty());
            videoList.addItem(json, ViewTypes.item_hls_resolution, false);
        }
        videoList.getAdapter().notifyDataSetChanged();

        // audio tracks
        reloadAudioTracks();
    }

    /**
     * Reads the selected variant's AUDIO group name and lists that group's renditions. On every
     * call it resets the audio rows, the subtitle count text, the button label and the chosen
     * subtitles.
     */
    private void reloadAudioTracks() {
        // The selected row's position matches the index into EXT_X_STREAM_INF_LIST, because rows
        // were added in list order.
        ExtXStreamInf extXStreamInf = m3u8.EXT_X_STREAM_INF_LIST.get(selectedIndex(videoList));
        audioList.getAdapter().clear(false);
        List<ExtXMedia> extXMediaList = m3u8.getGroupExtXMedia("AUDIO", extXStreamInf.AUDIO);
        for(ExtXMedia extXMedia : extXMediaList) {
            // The row data holds the rendition's fields as a new JSONObject, plus the original
            // object under "media", which ok casts back.
            JSONObject json = JSON.parseObject(JSON.toJSONString(extXMedia));
            json.put("icon", ViewIds.ic_pro_banner_bg);
            json.put("text", extXMedia.getSummaryInfo());
            // The first rendition of the group starts selected, and an empty group leaves the
            // audio list with no rows.
            json.put("selected", audioList.getAdapter().getItems().isEmpty());
            json.put("media", extXMedia);
            audioList.addItem(json, ViewTypes.item_hls_resolution, false);
        }
        audioList.getAdapter().notifyDataSetChanged();

        // subtitles
        subtitleCountText.setText("found " + m3u8.getGroupExtXMedia("SUBTITLES", extXStreamInf.SUBTITLES).size() + " subtitles");
        subtitleButton.setText("Select 0 Subtitles");
        // Subtitles chosen for a previous variant belong to another group, so they are cleared
        // along with the button count.
        resolutionInfo.subtitleList.clear();
    }

    /**
     * Returns the position of the first row whose "selected" flag is true, or -1 when none is.
     */
    private int selectedIndex(JListView listView) {
        for (int i = 0; i < listView.getAdapter().getItems().size(); i++) {
            JListView.Item item = listView.getAdapter().getItems().get(i);
            boolean selected = item.data.getBooleanValue("selected");
            if (selected) {
                return i;
            }
        }
        return -1;
    }

    public void selectSubtitle(View view) {
        // Reads the group again from the current variant, so the dialog options match
        // extXMediaList index for index.
        ExtXStreamInf extXStreamInf = m3u8.EXT_X_STREAM_INF_LIST.get(selectedIndex(videoList));
        List<ExtXMedia> extXMediaList = m3u8.getGroupExtXMedia("SUBTITLES", extXStreamInf.SUBTITLES);
        // With no subtitle renditions no dialog opens and the current selection is kept.
        if (extXMediaList.isEmpty())
            return;
        String[] options = new String[extXMediaList.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = extXMediaList.get(i).getSummaryInfo();
        }
        DialogUtils.showMultiChoiceDialog(getActivity(), "Select Subtitles", options, selectedIndices -> {
            // Each confirm replaces the whole selection. Choosing indices 0 and 2 of three options
            // stores those two renditions and sets the button to "Select 2 Subtitles".
            resolutionInfo.subtitleList.clear();
            for (int i : selectedIndices) {
                resolutionInfo.subtitleList.add(extXMediaList.get(i));
            }
            subtitleButton.setText("Select " + resolutionInfo.subtitleList.size() + " Subtitles");
        });
    }

    public void ok(View view) {
        Intent data = new Intent();

        // The video part comes straight from the selected variant: its url, BANDWIDTH and CODECS.
        ExtXStreamInf extXStreamInf = m3u8.EXT_X_STREAM_INF_LIST.get(selectedIndex(videoList));
        resolutionInfo.videoUrl = extXStreamInf.url;
        resolutionInfo.videoBANDWIDTH = extXStreamInf.BANDWIDTH;
        resolutionInfo.videoCODECS = extXStreamInf.CODECS;

        // audio is set only when some audio row is flagged selected, and the first such row wins.
        for (JListView.Item item : audioList.getAdapter().getItems()) {
            boolean selected = item.data.getBooleanValue("selected");
            if (selected) {
                resolutionInfo.audio = (ExtXMedia) item.data.get("media");
                break;
            }
        }

        data.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Entry point for callers; the callback runs only when onResult reports success.
     */
    public static void start(BaseActivity activity, M3U8 m3u8, Consumer<M3U8ResolutionInfo> callback) {
        activity.launchForResult(new ActivityResultCallback<M3U8ResolutionInfo>() {

            @Override
            public Intent createIntent(Context context) {
                // the playlist is handed over through a cache file instead of the intent extras
                try {
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if (file.exists()) {
                        // Removes a stale file from an earlier launch before the playlist is
                        // written.
                        file.delete();
                    }
                    FileUtils.writeStringToFile(file, JSON.toJSONString(m3u8), "utf-8");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return ActivityLauncher.createIntent(activity, HlsResolutionActivity.class);
            }

            @Override
            public void onResult(boolean success, M3U8ResolutionInfo m3U8ResolutionInfo) {
                if (success) {
                    callback.accept(m3U8ResolutionInfo);
                }
            }

            @Override
            public M3U8ResolutionInfo parseResult(int resultCode, Intent data) {
                // Casts back the object that ok stored under "resolutionInfo".
                return (M3U8ResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }
        });
    }
}
