package helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.query.Delete;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.DownloadService;
import com.valretro.download.core.Plan;
import com.valretro.download.enums.TaskType;

import base.BaseActivity;

import app.R;
import app.download.ui.NewDownloadActivity;
import app.feature.ProFeature;
import app.util.CommonUtils;
import app.util.DatabaseLock;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.ThreadUtil;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The download tasks as the screens use them: adding one through the new-task form, starting,
 * pausing, finishing, opening and deleting tasks through DownloadService, the download settings,
 * and the installed ProFeature.
 */
public final class ListHelper {
    // Settings keys. The live timeout key is the one ProFeatureStub reads; AppManager reads the
    // thread count through getConfig().
    private static final String KEY_THREAD_COUNT = "threadCount";
    private static final String KEY_RECORD_LIVE = "Record_Live";
    private static final String KEY_LIVE_TIMEOUT = "Live_Timeout_Millis";
    private static final int DEFAULT_THREAD_COUNT = 3;
    private static final long DEFAULT_LIVE_TIMEOUT = 60 * 1000L;

    private static ProFeature feature;
    private static ListHelper instance;

    public static class Config {
        public int threadCount;
        public boolean recordLive;
        // milliseconds
        public long liveTimeout;
    }

    public static void setFeatureStub(ProFeature proFeature) {
        feature = proFeature;
    }

    public static ProFeature get() {
        return feature;
    }

    public static synchronized ListHelper getInstance() {
        if (instance == null) {
            instance = new ListHelper();
        }
        return instance;
    }

    public static int getDownloadCount() {
        return Plan.getPlanList().size();
    }

    // settings

    public boolean isLiveStream(String url) {
        return feature.isFlvLive(url) || feature.isTsLive(url);
    }

    public Config getConfig() {
        Config config = new Config();
        config.threadCount = KeyValueUtil.getInt(KEY_THREAD_COUNT, DEFAULT_THREAD_COUNT);
        config.recordLive = KeyValueUtil.getBoolean(KEY_RECORD_LIVE, false);
        config.liveTimeout = KeyValueUtil.getLong(KEY_LIVE_TIMEOUT, DEFAULT_LIVE_TIMEOUT);
        return config;
    }

    public void pickThreadCount(Activity activity, Consumer<Integer> andThen) {
        String[] options = new String[10];
        for (int i = 0; i < options.length; i++) {
            options[i] = String.valueOf(i + 1);
        }
        DialogUtils.showOptions(activity, "Download threads", options, (Integer index) -> {
            KeyValueUtil.put(KEY_THREAD_COUNT, index + 1);
            andThen.accept(index + 1);
        });
    }

    public static void setRecordLive(boolean recordLive) {
        KeyValueUtil.put(KEY_RECORD_LIVE, recordLive);
    }

    public static void setLiveTimeout(long millis) {
        KeyValueUtil.put(KEY_LIVE_TIMEOUT, millis);
    }

    // adding

    /**
     * Opens the new-task form on the given DownloadInfo; the confirmed info goes to andThen, a
     * cancelled form calls nothing.
     */
    public static void checkBeforeAdd(BaseActivity activity, DownloadInfo downloadInfo,
            boolean enableLocalM3U8, boolean enableParallel, Consumer<DownloadInfo> andThen) {
        NewDownloadActivity.startForResult(activity, downloadInfo, enableLocalM3U8, enableParallel, andThen);
    }

    /**
     * Stores the task as a new plan and starts it. Automatic tasks start as type 1 and the engine
     * finds out what the url serves; the live kinds are types 7 and 8, a parallel file type 4.
     */
    public static void addTask(Context context, DownloadInfo downloadInfo) {
        Plan plan = new Plan();
        plan.url = downloadInfo.url;
        plan.fileName = downloadInfo.fileName;
        plan.setHeader(downloadInfo.headers);
        plan.locationUri = downloadInfo.location;
        plan.type = taskTypeOf(downloadInfo);
        plan.liveAutoEnd = feature.liveConfig().autoEnd ? 1 : 0;
        long taskId = DatabaseLock.insert(plan);

        startTask(context, taskId);
    }

    private static int taskTypeOf(DownloadInfo downloadInfo) {
        if (downloadInfo.taskType == TaskType.FLV_Live) return 7;
        if (downloadInfo.taskType == TaskType.TS_Live) return 8;
        if (downloadInfo.parallel) return 4;
        return 1;
    }

    // task actions

    public static void startTask(Context context, long taskId) {
        Plan.updateStatus(taskId, "Downloading");
        sendAction(context, "Start", taskId);
    }

    /**
     * A paused task is kept as "Failed", the status the list offers Start for.
     */
    public static void pauseTask(Context context, long taskId) {
        sendAction(context, "Stop", taskId);
        Plan.updateStatus(taskId, "Failed");
    }

    public static void finishTask(Context context, long taskId) {
        sendAction(context, "Finish", taskId);
    }

    /**
     * The plan is removed before the service is told to stop the task, so the service also
     * removes the task folder.
     */
    public static void deleteTask(Context context, long taskId, boolean withFile) {
        Plan plan = Plan.getPlan(taskId);
        if (withFile && StringUtils.isNotEmpty(plan.targetUri)) {
            toDocumentFile(context, plan.targetUri).delete();
        }
        DatabaseLock.delete(new Delete().from(Plan.class).where("id=?", taskId));
        sendAction(context, "Stop", taskId);
    }

    public static void deleteAllTasks(Context context, boolean withFiles) {
        for (Plan plan : Plan.getPlanList()) {
            deleteTask(context, plan.getId(), withFiles);
        }
    }

    public static void openTask(Context context, long taskId) {
        Uri uri = Uri.parse(Plan.getPlan(taskId).targetUri);
        if ("file".equals(uri.getScheme())) {
            DeviceUtils.openFile(context, uri.getPath());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, context.getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    private static void sendAction(Context context, String action, long taskId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", action);
        intent.putExtra("taskId", taskId);
        context.startService(intent);
    }

    private static DocumentFile toDocumentFile(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        if ("file".equals(uri.getScheme())) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
        return DocumentFile.fromSingleUri(context, uri);
    }

    // youtube

    /**
     * Splits the adaptive formats of a YouTube player response into {videoList, audioList}; each
     * row has the format's "url" and a "text" label. Formats without a plain url are left out.
     * The result is handed over on the UI thread.
     */
    public static void parseFormats(Activity activity, JSONArray adaptiveFormats, Consumer<JSONObject> andThen) {
        JSONArray videoList = new JSONArray();
        JSONArray audioList = new JSONArray();
        for (int i = 0; i < adaptiveFormats.size(); i++) {
            JSONObject format = adaptiveFormats.getJSONObject(i);
            String url = format.getString("url");
            String mimeType = StringUtils.defaultString(format.getString("mimeType"));
            if (StringUtils.isEmpty(url)) continue;

            String type = StringUtils.substringBefore(mimeType, ";").trim();
            String size = format.getLongValue("contentLength") > 0 ?
                    " " + CommonUtils.formatFileSize(format.getLongValue("contentLength")) : "";
            JSONObject row = new JSONObject();
            row.put("url", url);
            if (mimeType.startsWith("video/")) {
                row.put("text", StringUtils.defaultString(format.getString("qualityLabel")) + " " + type + size);
                videoList.add(row);
            } else if (mimeType.startsWith("audio/")) {
                row.put("text", format.getIntValue("bitrate") / 1000 + " kbps " + type + size);
                audioList.add(row);
            }
        }
        JSONObject result = new JSONObject();
        result.put("videoList", videoList);
        result.put("audioList", audioList);
        ThreadUtil.runOnUiThread(activity, () -> andThen.accept(result));
    }
}
