/*
 * Lists media links sniffed from a web page and probes each one in the background to tag its
 * format and to show size, live or playlist marks. launch writes the sniff result JSON to a cache
 * file and passes the page title and URL as extras. onCreate reads that file once, deletes it,
 * drops .ts segment links, adds the remaining video rows and any fuzzy candidates under a label
 * row, then probes only the direct video rows. Probes finish in callbacks or on new threads and
 * report through updateItem, which edits the matching row on the UI thread and redraws the list.
 * Row buttons play, download, share, copy or open each URL with its recorded request headers.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.mpd.Mpd;
import com.valretro.juicer.view.JListView;
import com.valretro.player.VideoPlayerActivity;
import com.valretro.player.dto.VideoPlayListItem;

import app.util.DeviceUtils;
import app.util.ContentUtils;
import app.util.DownloadUtil;
import app.util.FileHelper;
import util.SizeUtils;
import app.util.ThreadUtil;
import app.util.DialogUtils;
import app.util.AppInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import helper.ListHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.resource.ResLayout;
import app.resource.ResId;

import app.browser.DownloadFragment;
import app.bookmark.AppConfig;
import app.bookmark.BaseProxyActivity;
import base.BaseApplication;

/**
 * 展示页面嗅探到的视频链接，并探测其类型和大小
 */
public final class SniffActivity extends BaseProxyActivity {

    /**
     * Null when the extra was missing or equal to the page URL; the download name then falls back
     * to video.mp4.
     */
    private String pageTitle;

    private String pageUrl;

    /**
     * Assigned in onCreate before any probe starts; updateItem still checks it for null before
     * touching rows.
     */
    private JListView listView;

    public static void launch(Context context, String pageTitle, String pageUrl, JSONObject intentData) {
        try {
            // The file name is fixed, so each launch replaces the previous payload; an IOException
            // here is rethrown unchecked.
            File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
            if(file.exists()) {
                file.delete();
            }
            FileUtils.writeStringToFile(file, intentData.toJSONString(), "utf-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Intent i = ActivityLauncher.createIntent(context, SniffActivity.class);
        i.putExtra("pageTitle", pageTitle);
        i.putExtra("pageUrl", pageUrl);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentLayout(ResLayout.activitySniff);

        this.pageUrl = this.getIntent().getStringExtra("pageUrl");
        this.pageTitle = this.getIntent().getStringExtra("pageTitle");
        if (StringUtils.isNotEmpty(pageUrl) && StringUtils.equals(pageTitle, pageUrl)) {
            pageTitle = null;
        }

        String jsonString;
        try {
            File file = new File(this.getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // No payload file, for example when the screen is created again after the file was
            // consumed, leaves nothing to show, so the screen closes at once.
            if (!file.exists()) {
                this.finish();
                return;
            }

            jsonString = FileUtils.readFileToString(file, "utf-8");
            // Deleted right after reading, so each payload reaches at most one onCreate.
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.listView = this.views.findView(ResId.videoList, JListView.class);
        this.listView.setEmptyView(this.views.findView(ResId.emptyView));
        this.listView.setOnListClickListener(new JListView.OnListClickListener() {
            private void openWith(String url) {
                DeviceUtils.openWith(SniffActivity.this.getActivity(), url);
            }

            // Each popup action is handed to BaseApplication.runIfPro as a lambda instead of
            // running directly.
            private void openWithIfPro(String url) {
                BaseApplication.runIfPro(SniffActivity.this.getActivity(), () -> openWith(url));
            }

            private void share(String url) {
                DeviceUtils.shareText(SniffActivity.this.getActivity(), "Share Url", url);
            }

            private void shareIfPro(String url) {
                BaseApplication.runIfPro(SniffActivity.this.getActivity(), () -> share(url));
            }

            private void copy(String url) {
                DeviceUtils.copyToClipboard(SniffActivity.this.getActivity(), url);
                Toast.makeText(SniffActivity.this.getActivity(), "copy success", Toast.LENGTH_SHORT).show();
            }

            private void copyIfPro(String url) {
                BaseApplication.runIfPro(SniffActivity.this.getActivity(), () -> copy(url));
            }

            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                try {
                    // The row's headers object is copied into a String map, which stays empty when
                    // the row has none, and the URL is played as the only entry from index 0; any
                    // failure is only printed.
                    String videoUrl = data.getString("url");
                    JSONObject requestHeaders = data.getJSONObject("headers");
                    Map<String, String> headers = new HashMap<>();
                    if (requestHeaders != null) {
                        for (String name : requestHeaders.keySet()) {
                            headers.put(name, requestHeaders.getString(name));
                        }
                    }

                    VideoPlayListItem mediaFile = new VideoPlayListItem();
                    mediaFile.videoUri = videoUrl;
                    mediaFile.headers = headers;
                    VideoPlayerActivity.start(SniffActivity.this.getContext(), SingleItemListUtil.wrap(mediaFile), 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                int id = view.getId();
                // The download and more buttons are told apart by view id; clicks on any other
                // child view do nothing.
                if (id == ResId.download) {
                    String videoUrl = data.getString("url");

                    // 交给应用内下载
                    DownloadInfo info = new DownloadInfo(SniffActivity.this.pageUrl, videoUrl);
                    // Title Clip gives Clip.mp4 and no title gives video.mp4, whatever the real
                    // format; headers are attached only when the row recorded some.
                    info.fileName = StringUtils.isNotEmpty(SniffActivity.this.pageTitle) ?
                            (SniffActivity.this.pageTitle + ".mp4") : "video.mp4";
                    JSONObject requestHeaders = data.getJSONObject("headers");
                    if (requestHeaders != null) {
                        Map<String, String> headers = new HashMap<>();
                        for (String name : requestHeaders.keySet()) {
                            headers.put(name, requestHeaders.getString(name));
                        }
                        info.headers = headers;
                    }
                    DownloadFragment.addDownload(SniffActivity.this.getActivity(), info);
                } else if (id == ResId.more) {
                    final String videoUrl = data.getString("url");
                    DialogUtils.PopupMenuBuilder builder = DialogUtils.createPopupMenu(SniffActivity.this.getActivity(), view);
                    builder.addItem("Open With", () -> openWithIfPro(videoUrl));
                    builder.addItem("Share", () -> shareIfPro(videoUrl));
                    builder.addItem("Copy", () -> copyIfPro(videoUrl));
                    builder.show();
                }
            }
        });

        views.findView(ResId.feedback).setOnClickListener(this::sendFeedback);

        JSONObject intentData = JSON.parseObject(jsonString);

        JSONArray videoList = intentData.getJSONArray("video");

        // 不展示ts等视频碎片
        JSONArray realVideoList = new JSONArray();
        for (int i = 0; i < videoList.size(); i++) {
            JSONObject video = videoList.getJSONObject(i);
            String videoUrl = video.getString("url");
            String path = ContentUtils.parseUri(videoUrl).getPath();
            if (StringUtils.isNotEmpty(path) && path.endsWith(".ts")) {
                continue;
            }
            realVideoList.add(video);
        }
        // Writing the filtered array back keeps intentData in step with what the list shows.
        intentData.put("video", realVideoList);
        videoList = realVideoList;

        final List<JSONObject> probeItemList = new LinkedList<>();

        for (int i = 0; i < videoList.size(); i++) {
            JSONObject item = videoList.getJSONObject(i);
            // The same JSONObject is both the row data and the probe target, so tags that
            // probeItem writes into it appear on the row at the next redraw.
            listView.addItem(item, ResLayout.itemVideo, false);
            probeItemList.add(item);
        }

        // Fuzzy candidates are listed under a label row but never added to probeItemList, so they
        // are never probed.
        JSONArray fuzzyVideoList = intentData.getJSONArray("fuzzyVideo");
        if (!fuzzyVideoList.isEmpty()) {
            JSONObject label = new JSONObject();
            label.put("label", "the following may be videos");
            listView.addItem(label, ResLayout.itemLabel, false);
            listView.addItems(fuzzyVideoList, ResLayout.itemVideo, false);
        }

        // One notifyDataSetChanged after all the addItem calls redraws the whole list.
        listView.getAdapter().notifyDataSetChanged();

        // 探测视频（大小、类型等）
        probeItemList.forEach(this::probeItem);
    }

    // 探测视频文件类型及大小
    private void probeItem(JSONObject data) {
        // Runs on the UI thread for each direct row and picks the format from the URL path suffix:
        // /v/a.m3u8 gives M3U8, /v/a.mpd gives MPD, /v/a.flv gives FLV, and anything else is MP4
        // until response headers say otherwise. Only the FLV live check and the tag writes happen
        // here; sizes and live or playlist marks arrive later through updateItem.
        try {
            String videoUrl = data.getString("url");
            String path = ContentUtils.parseUri(videoUrl).getPath();

            JSONObject requestHeaders = data.getJSONObject("headers");
            final Map<String, String> headers = new HashMap<>();
            if (requestHeaders != null) {
                for (String name : requestHeaders.keySet()) {
                    headers.put(name, requestHeaders.getString(name));
                }
            }
            // hasTagType is set before the suffix checks, so it is true whichever branch follows.
            data.put("hasTagType", true);
            if (path.endsWith(".m3u8")) {
                data.put("tagType", "M3U8");
                // 探测M3U8大小
                this.startM3u8Parse(videoUrl, headers);
            } else if (path.endsWith(".mpd")) {
                data.put("tagType", "MPD");
                // 探测mpd类型
                this.startMpdParse(videoUrl, headers);
            } else if (path.endsWith(".flv")) {
                // 探测flv直播流
                data.put("tagType", "FLV");
                // A live FLV stream gets only the live mark; a recorded FLV file has its
                // Content-Length fetched instead.
                if (ListHelper.getInstance().isLiveStream(videoUrl)) {
                    // flv直播
                    updateItem(videoUrl, SniffActivity::markLive);
                } else {
                    // flv录播
                    DownloadUtil.fetchContentLength(videoUrl, headers, size -> onFlvSize(videoUrl, size));
                }
            } else {
                // 根据Content-Type等判断
                data.put("tagType", "MP4");
                // The row object and request headers travel along so that a Content-Type found
                // later can re-tag the row and start the matching parser with the same headers.
                DownloadUtil.fetchHeaders(videoUrl, headers, responseHeaders -> onMp4Headers(videoUrl, data, headers, responseHeaders));
            }

            // Redraws at once so the tag just written into data shows before any network result.
            listView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header names match case-insensitively; a Content-Length that fails to parse is printed and
     * skipped, leaving size 0 while the other keys are still read. Nothing is posted when neither
     * a positive size nor a type was found.
     */
    private void onMp4Headers(String videoUrl, JSONObject data, Map<String, String> headers, Map<String, String> responseHeaders) {
        long size = 0L;
        String mime = null;
        for (String key : responseHeaders.keySet()) {
            try {
                if ("Content-Length".equalsIgnoreCase(key)) {
                    size = Long.parseLong(responseHeaders.get(key));
                } else if ("Content-Type".equalsIgnoreCase(key)) {
                    mime = responseHeaders.get(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (size > 0 || StringUtils.isNotEmpty(mime)) {
            final long finalSize = size;
            final String finalMime = mime;
            updateItem(videoUrl, item -> applyHeaderInfo(finalSize, finalMime, data, videoUrl, headers, item));
        }
    }

    /**
     * The size goes onto the row found by updateItem, for example Content-Length 1048576 formatted
     * by SizeUtils.format. The type test is a lowercased substring match, so application/x-mpegURL
     * re-tags the row M3U8 and application/dash+xml re-tags it MPD, each starting its parser
     * thread.
     */
    private void applyHeaderInfo(long size, String mime, JSONObject data, String videoUrl, Map<String, String> headers, JListView.Item item) {
        if (size > 0) {
            item.data.put("hasSize", true);
            item.data.put("size", SizeUtils.format(size));
        }
        if (StringUtils.isNotEmpty(mime)) {
            if (mime.toLowerCase().contains("application/x-mpegurl")) {
                // 是m3u8类型
                data.put("tagType", "M3U8");
                this.startM3u8Parse(videoUrl, headers);
            }
            if (mime.toLowerCase().contains("application/dash")) {
                data.put("tagType", "MPD");
                this.startMpdParse(videoUrl, headers);
            }
        }
    }

    private void onFlvSize(String videoUrl, Long size) {
        // Only a positive length is shown; zero or below leaves the row untouched.
        if (size > 0L) {
            updateItem(videoUrl, item -> markSize(size, item));
        }
    }

    private static void markSize(Long size, JListView.Item item) {
        item.data.put("hasSize", true);
        item.data.put("size", SizeUtils.format(size));
    }

    private static void markLive(JListView.Item item) {
        item.data.put("isLive", true);
    }


    /**
     * Runs on its own thread: downloads the playlist to a temporary file with a random name,
     * parses it with the URL that download returns, and posts one mark or starts one follow-up
     * fetch; failures are printed, and the finally block deletes the file on every path.
     */
    private void parseM3u8(String videoUrl, Map<String, String> headers) {
        File m3u8File = this.getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".m3u8");
        try {
            String finalUrl = DownloadUtil.download(videoUrl, headers, m3u8File.getAbsolutePath(), null);
            String text = FileUtils.readFileToString(m3u8File, "utf-8");
            M3U8 m3u8 = M3U8.parse(finalUrl, text);
            // A master playlist lists variants rather than media segments, so it is marked as a
            // play list and no size is estimated.
            if (m3u8.isMaster()) {
                updateItem(videoUrl, SniffActivity::markPlayList);
            } else {
                if (!m3u8.isLive()) {
                    // 以中间一个分片的大小估算总大小
                    List<ExtInf> list = m3u8.EXT_INF_LIST;
                    // The total is estimated as the middle segment's size times the segment count:
                    // with 100 segments index 50 is sampled, and a byte range of 200000 gives
                    // ≈20000000 bytes, formatted. An empty segment list throws here and is caught
                    // below.
                    ExtInf extInf = list.get(list.size() / 2);
                    if (extInf.getByteRangeLength() > 0) {
                        updateItem(videoUrl, item -> markM3u8Size(extInf, m3u8, item));
                    } else {
                        // Without a byte range, the middle segment's own URL is asked for its
                        // Content-Length, using the playlist's request headers.
                        DownloadUtil.fetchContentLength(extInf.url, headers, size -> onM3u8Size(videoUrl, m3u8, size));
                    }
                } else {
                    updateItem(videoUrl, SniffActivity::markLiveM3u8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.delete(m3u8File);
        }
    }

    private void onM3u8Size(String videoUrl, M3U8 m3u8, Long size) {
        if (size > 0L) {
            updateItem(videoUrl, item -> markM3u8SizeLong(size, m3u8, item));
        }
    }

    private static void markM3u8SizeLong(Long size, M3U8 m3u8, JListView.Item item) {
        item.data.put("hasSize", true);
        // The same estimate as markM3u8Size but from the fetched segment length: 500000 bytes
        // times 40 segments shows ≈20000000 bytes, formatted.
        item.data.put("size", "≈" + SizeUtils.format(size * m3u8.EXT_INF_LIST.size()));
    }

    private static void markLiveM3u8(JListView.Item item) {
        item.data.put("isLive", true);
    }

    private static void markM3u8Size(ExtInf extInf, M3U8 m3u8, JListView.Item item) {
        item.data.put("hasSize", true);
        item.data.put("size", "≈" + SizeUtils.format(extInf.getByteRangeLength() * m3u8.EXT_INF_LIST.size()));
    }

    private static void markPlayList(JListView.Item item) {
        item.data.put("isPlayList", true);
    }

    /**
     * Runs on its own thread; any manifest that downloads and parses is marked as a play list, and
     * a live one also gets the live mark in a second post. The temporary file is deleted in
     * finally.
     */
    private void parseMpd(String videoUrl, Map<String, String> headers) {
        File mpdFile = this.getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".mpd");
        try {
            String url = DownloadUtil.download(videoUrl, headers, mpdFile.getAbsolutePath(), null);
            String content = FileUtils.readFileToString(mpdFile, "utf-8");
            Mpd mpd = Mpd.parse(url, content);
            updateItem(videoUrl, SniffActivity::markMpdPlayList);
            if (mpd.isLive()) {
                updateItem(videoUrl, SniffActivity::markMpdLive);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            FileHelper.delete(mpdFile);
        }
    }

    private static void markMpdLive(JListView.Item item) {
        item.data.put("isLive", true);
    }

    private static void markMpdPlayList(JListView.Item item) {
        item.data.put("isPlayList", true);
    }

    /**
     * Parse threads and network callbacks call it, so the change and the redraw are posted to the
     * UI thread, which draws the rows. Only the first row with an equal URL is changed.
     */
    private void updateItem(String videoUrl, Consumer<JListView.Item> consumer) {
        // Lookup and change both happen inside the posted task, so the row list is only read on
        // the UI thread.
        ThreadUtil.runOnUiThread(this.getActivity(), () -> {
            if (this.listView == null) {
                return;
            }

            for (JListView.Item item : this.listView.getAdapter().getItems()) {
                // Rows without a url, such as the label row, never match, because equals against
                // null is false.
                if (videoUrl.equals(item.data.getString("url"))) {
                    consumer.accept(item);
                    refreshList();
                    return;
                }
            }
        });
    }

    private void refreshList() {
        this.listView.getAdapter().notifyDataSetChanged();
    }

    private void startM3u8Parse(String videoUrl, Map<String, String> headers) {
        // Each call starts a new thread, and its result reaches the list only through updateItem.
        new Thread(() -> parseM3u8(videoUrl, headers)).start();
    }

    private void startMpdParse(String videoUrl, Map<String, String> headers) {
        new Thread(() -> parseMpd(videoUrl, headers)).start();
    }

    private void sendFeedback(View v) {
        // The body holds the page URL, then the package, version code, version name and CPU info,
        // one per line; the recipient address comes from AppConfig.
        StringBuilder sb = new StringBuilder("I can't extract medias on the page: " + this.pageUrl + "\n\n\n\n\n");
        sb.append("Package: ").append(this.getContext().getPackageName()).append("\n");
        sb.append("VersionCode: ").append(AppInfo.getVersionCode(this.getContext())).append("\n");
        sb.append("VersionName: ").append(AppInfo.getVersionName(this.getContext())).append("\n");
        sb.append("CPU: ").append(DeviceUtils.getCpuInfo());
        DeviceUtils.sendEmail(this.getContext(), AppConfig.getFeedbackEmail(this.getContext()), "Video Download Extract Feedback", sb.toString());
    }
}
