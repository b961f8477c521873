/*
 * Downloads a zipped subtitle archive and hands back its first .srt file, and searches
 * OpenSubtitles over XML-RPC after fetching login credentials from an account endpoint. Both
 * operations run on DialogTask. doInBackground does the network and file work and returns either
 * the result or the caught Exception as a plain Object. onResult tells these cases apart with null
 * and instanceof checks before calling the caller's Consumer. downloadSubtitle empties and reuses
 * one subtitle folder under the app's Downloads directory, so each call removes the files of the
 * one before.
 */
package app.subtitle;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.android.volley.Request;
import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesClientImpl;
import com.github.wtekiela.opensub4j.response.LoginResponse;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import app.network.ApiClient;
import app.network.RequestParams;
import app.network.ResponseCallback;
import app.util.AppInfo;
import app.util.DialogTask;
import app.util.DownloadUtil;
import app.util.FileHelper;
import app.util.ZipUtils;

import base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class SubtitleService {

    /**
     * Resolves each entry name against targetDir and compares canonical paths with targetDir's
     * canonical path plus a separator. Any entry that lands outside throws IOException, and
     * nothing is unzipped. For example, with base "/d/subtitle/", the entry "../a.srt" becomes
     * "/d/a.srt" and is rejected. The trailing separator keeps a sibling folder such as
     * "/d/subtitle2" from passing the prefix test.
     */
    private static void checkZipEntries(File zipFile, File targetDir) throws IOException {
        String base = targetDir.getCanonicalPath() + File.separator;
        // ISO-8859-1 maps every byte to one char, so any entry name decodes and the archive opens
        // whatever encoding its names use.
        try (ZipFile zip = new ZipFile(zipFile, StandardCharsets.ISO_8859_1)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = new File(targetDir, entry.getName()).getCanonicalPath();
                if (!path.startsWith(base)) {
                    throw new IOException("invalid zip entry: " + entry.getName());
                }
            }
        }
    }

    /**
     * callback runs only with an .srt file. A missing .srt or any exception ends in a toast
     * instead, and showDialog is passed through as config.showDialog.
     */
    public static void downloadSubtitle(BaseActivity activity, boolean showDialog, String url, Consumer<File> callback){
        DialogTask.TaskConfig config = new DialogTask.TaskConfig();
        config.showDialog = showDialog;
        config.title = "Downloading";
        DialogTask.execute(activity, config, new DialogTask.TaskCallback() {
            @Override
            public Object doInBackground(DialogTask.TaskRunner runner) {
                try{
                    File downloadDir = AppInfo.getExternalDir(activity, Environment.DIRECTORY_DOWNLOADS);
                    File subtitleDir = new File(downloadDir.getAbsolutePath() + "/subtitle");
                    // Deleting the whole folder first means listFiles below sees only this
                    // download's files; a leftover .srt from an earlier call would otherwise be
                    // returned.
                    if (subtitleDir.exists()) {
                        FileHelper.delete(subtitleDir);
                    }
                    subtitleDir.mkdirs();

                    File subtitleZipFile = new File(subtitleDir.getAbsolutePath() + "/subtitle.zip");
                    // The archive is saved inside the same folder it is unzipped into. Its own
                    // name does not end in .srt, so it is never picked as the result.
                    DownloadUtil.download(url, null, subtitleZipFile.getAbsolutePath(), null);

                    // Must run after the download and before unzip, so a rejected archive leaves
                    // nothing extracted.
                    checkZipEntries(subtitleZipFile, subtitleDir);
                    ZipUtils.unzip(subtitleZipFile.getAbsolutePath(), subtitleDir.getAbsolutePath());

                    // listFiles is not recursive, so only top-level files are checked and an .srt
                    // inside a subfolder of the archive is not found. The match ignores case
                    // ("EP01.SRT" counts). With several .srt files, listFiles gives no fixed
                    // order, so which one is returned is not defined.
                    File[] files = subtitleDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().toLowerCase().endsWith(".srt")) {
                                return file;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Returned rather than thrown so that onResult receives it and can show its
                    // message.
                    return e;
                }
                // null means the download and unzip finished without an exception but no top-level
                // .srt was found; onResult reports this separately.
                return null;
            }

            @Override
            public void onResult(Object result) {

                if (result == null) {
                    Toast.makeText(activity, "download failed: no srt subtitle found", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (result instanceof Exception) {
                    Exception e = (Exception) result;
                    Toast.makeText(activity, "download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = (File) result;
                callback.accept(file);
            }
        });
    }

    /**
     * Gets OpenSubtitles credentials from the account endpoint, logs in over XML-RPC, then
     * searches by language and query text. callback receives only a non-empty list; an exception
     * or an empty result shows a toast.
     */
    public static void searchSubtitles(BaseActivity activity, boolean showDialog, String query, String language, Consumer<List<SubtitleInfo>> callback) {


        RequestParams params = new RequestParams();
        params.showLoading = showDialog;
        // The flow has two stages. This GET fetches the OpenSubtitles login, and only its
        // onSuccess starts the search task. showDialog drives both the request's loading indicator
        // (params.showLoading) and the search dialog.
        new ApiClient().request(
                activity,
                Request.Method.GET,
                "https://api.company.example/player/v1/app/subtitle/account",
                new JSONObject(),
                new HashMap<>(),
                params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response, int statusCode) {
                        // fastjson's getString returns null for an absent key. Those nulls would
                        // reach login unchanged.
                        String username = response.getString("username");
                        String password = response.getString("password");
                        DialogTask.TaskConfig config = new DialogTask.TaskConfig();
                        config.showDialog = showDialog;
                        config.title = "Searching";
                        // Unlike the download task, the search task is marked cancelable.
                        config.cancelable = true;
                        DialogTask.execute(activity, config, new DialogTask.TaskCallback() {
                            @Override
                            public Object doInBackground(DialogTask.TaskRunner runner) {
                                try {
                                    // The system property "opensubtitles.url" overrides the
                                    // server; without it, the public XML-RPC endpoint on port 443
                                    // is used.
                                    URL url = new URL(System.getProperty("opensubtitles.url", "https://api.opensubtitles.org:443/xml-rpc"));
                                    XmlRpcClientConfigImpl clientConfig = new XmlRpcClientConfigImpl();
                                    clientConfig.setServerURL(url);
                                    // Both the connect and reply limits are 15000 ms, that is 15
                                    // s. A timeout comes back as an exception and ends in the
                                    // "search failed" toast.
                                    clientConfig.setConnectionTimeout(15000);
                                    clientConfig.setReplyTimeout(15000);

                                    OpenSubtitlesClient client = new OpenSubtitlesClientImpl(clientConfig);
                                    // The login response is not read. The search that follows is
                                    // made on the same client, after login.
                                    LoginResponse loginResponse = client.login(username, password, "en", "TemporaryUserAgent");
                                    // The two null arguments are left unset. If unwrapping the
                                    // data with get() throws, the catch below turns that into a
                                    // toast.
                                    List<SubtitleInfo> subtitles = client.searchSubtitles(language, query, null, null).getData().get();
                                    // Logs the whole result list as pretty-printed JSON under a
                                    // fixed tag.
                                    Log.d("字幕", "字幕" + JSON.toJSONString(subtitles, JSONWriter.Feature.PrettyFormat));
                                    return subtitles;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return e;
                                }
                            }

                            @Override
                            public void onResult(Object result) {
                                if (result instanceof Exception) {
                                    Exception e = (Exception) result;
                                    Toast.makeText(activity, "search failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // doInBackground returns either an Exception or this list, so once
                                // the instanceof check fails the cast applies.
                                List<SubtitleInfo> subtitles = (List<SubtitleInfo>) result;
                                if (subtitles.isEmpty()) {
                                    Toast.makeText(activity, "no subtitles found", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                callback.accept(subtitles);
                            }
                        });
                    }
                }
        );


    }

}
