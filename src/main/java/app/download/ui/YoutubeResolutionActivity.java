/*
 * Pulls the player response JSON embedded in a saved HTML page, lists its adaptive video and audio
 * formats, and returns the chosen stream URLs as a YtResolutionInfo. start passes the HTML file's
 * path as an intent extra. onCreate reads the file, finds the ytInitialPlayerResponse assignment
 * with a regex, and passes streamingData.adaptiveFormats to ListHelper.parseFormats, whose
 * callback fills both lists through populateFormats. An audio-only switch hides the video panel,
 * and a boost switch is copied into the result. ok reads the "url" of each selected row and skips
 * video when its panel is hidden.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.download.yt.YtResolutionInfo;
import com.valretro.juicer.view.JListView;

import base.BaseActivity;
import base.ActivityResultCallback;

import app.feature.stub.ViewIds;
import app.feature.stub.ViewTypes;
import helper.ListHelper;

import java.io.File;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class YoutubeResolutionActivity extends ActivityLauncher {

    /**
     * Absolute path given by start under the "htmlFile" extra.
     */
    private String htmlPath;

    private JListView videoList;

    private JListView audioList;

    private SwitchCompat audioOnlySwitch;

    private SwitchCompat boostSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(ViewTypes.activity_youtube_resolution);
        htmlPath = getIntent().getStringExtra("htmlFile");

        videoList = findView(ViewIds.video_list, JListView.class);
        audioList = findView(ViewIds.audio_list, JListView.class);
        audioList.setEmptyView(findView(ViewIds.audio_empty_view));
        audioOnlySwitch = findView(ViewIds.audio_only_switch, SwitchCompat.class);
        audioOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ok checks this same visibility, so hiding the panel is what leaves videoUrl
                // unset in audio-only mode.
                findView(ViewIds.video_panel).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        boostSwitch = findView(ViewIds.boost_audio_switch, SwitchCompat.class);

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

        try {
            File htmlFile = new File(htmlPath);
            String content = FileUtils.readFileToString(htmlFile, "utf-8");
            // Newlines are stripped because "." in the pattern does not match line terminators by
            // default; without this, an object spread over several lines would not match.
            content = content.replace("\n", "");
            final String VAR = "ytInitialPlayerResponse";
            // Group 1 captures from the first "{" after the assignment up to the nearest following
            // "};</script>". For `<script a>var ytInitialPlayerResponse = {"x":1};</script>` it
            // yields {"x":1}.
            final String all_regex = "<script .*?" + VAR + " *= *(\\{.*?\\});</script>";

            Pattern pattern = Pattern.compile(all_regex);
            Matcher matcher = pattern.matcher(content);
            // When nothing matches, both lists stay empty and no message is shown.
            if (matcher.find()) {
                JSONObject playerResponse = JSON.parseObject(matcher.group(1));
                // A response without streamingData fails on this line and ends in the catch below.
                JSONArray adaptiveFormats = playerResponse.getJSONObject("streamingData").getJSONArray("adaptiveFormats");
                ListHelper.parseFormats(getActivity(), adaptiveFormats, item -> {
                    populateFormats(item);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "extract error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs for each result parseFormats delivers. Each call clears both lists before adding rows,
     * so only the latest result is shown.
     */
    private void populateFormats(JSONObject item) {
        videoList.getAdapter().clear(false);
        // This local shadows the field, so the list view is reached through this. below; the
        // array's objects become the row data as they are.
        JSONArray videoList = item.getJSONArray("videoList");
        for (int i = 0; i < videoList.size(); i++) {
            JSONObject json = videoList.getJSONObject(i);
            json.put("icon", ViewIds.banner_text);
            // Only the first video row starts selected, because the list was just cleared.
            json.put("selected", this.videoList.getAdapter().getItems().isEmpty());
            this.videoList.addItem(json, ViewTypes.item_youtube_resolution, false);
        }
        this.videoList.getAdapter().notifyDataSetChanged();

        audioList.getAdapter().clear(false);
        JSONArray audioList = item.getJSONArray("audioList");
        for (int i = 0; i < audioList.size(); i++) {
            JSONObject json = audioList.getJSONObject(i);
            json.put("icon", ViewIds.ic_pro_banner_bg);
            // Audio uses the loop index for the same effect: only row 0 starts selected.
            json.put("selected", i == 0);
            this.audioList.addItem(json, ViewTypes.item_youtube_resolution, false);
        }
        this.audioList.getAdapter().notifyDataSetChanged();
    }

    public void ok(View view) {
        Intent data = new Intent();
        YtResolutionInfo resolutionInfo = new YtResolutionInfo();
        // boostAudio follows its switch whether or not audio-only mode is on.
        resolutionInfo.boostAudio = boostSwitch.isChecked();

        // When the audio-only switch has hidden the panel, videoUrl stays unset even if a video
        // row is selected.
        if (findView(ViewIds.video_panel).getVisibility() == View.VISIBLE) {
            for (JListView.Item item : videoList.getAdapter().getItems()) {
                boolean selected = item.data.getBooleanValue("selected");
                if (selected) {
                    resolutionInfo.videoUrl = item.data.getString("url");
                    break;
                }
            }
        }
        for (JListView.Item item : audioList.getAdapter().getItems()) {
            boolean selected = item.data.getBooleanValue("selected");
            if (selected) {
                resolutionInfo.audioUrl = item.data.getString("url");
                break;
            }
        }

        data.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, data);
        finish();
    }

    public static void start(BaseActivity activity, File htmlFile, Consumer<YtResolutionInfo> callback) {
        activity.launchForResult(new ActivityResultCallback<YtResolutionInfo>() {

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ActivityLauncher.createIntent(activity, YoutubeResolutionActivity.class);
                // Only the path travels in the intent; onCreate reads the page itself from disk.
                intent.putExtra("htmlFile", htmlFile.getAbsolutePath());
                return intent;
            }

            @Override
            public void onResult(boolean success, YtResolutionInfo resolutionInfo) {
                if (success) {
                    callback.accept(resolutionInfo);
                }
            }

            @Override
            public YtResolutionInfo parseResult(int resultCode, Intent data) {
                // Casts back the object that ok stored under "resolutionInfo".
                return (YtResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }
        });
    }
}
