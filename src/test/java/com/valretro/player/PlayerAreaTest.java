/*
 * These tests drive the video album, player, subtitle pages and local video server through the
 * app's screens, using FakeMediaStore for device videos and stub servers for subtitle searches.
 * The helpers run the main looper: idle runs queued work, and waitFor repeats that until a
 * condition holds, so results posted from background threads arrive. Activities started by the app
 * are rebuilt from their recorded intents, and results are handed back by hand. Player controllers
 * are collected so tearDown can destroy them, and the URL system properties set by the subtitle
 * test are cleared there.
 */
package com.valretro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.juicer.view.JGridView;
import com.valretro.juicer.view.JListView;
import com.valretro.player.component.PlayerNotificationReceiver;
import com.valretro.player.component.SubtitleDownloadActivity;
import com.valretro.player.component.SubtitleSearchActivity;
import com.valretro.player.component.SubtitleShiftDialog;
import com.valretro.player.dto.VideoPlayListItem;
import com.velvino.main.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.resource.ResId;
import app.web.VideoServerService;
import core.IdRes;
import stubs.backend.BackendServer;
import stubs.backend.OpenSubtitlesServer;

/** Album, player, subtitles and the local video server, driven through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAreaTest {

    private Application app;
    private FakeMediaStore store;
    /**
     * Every opened player is kept here so tearDown destroys it even when a test fails.
     */
    private final List<ActivityController<VideoPlayerActivity>> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh store per test, so videos added in one test never appear in another.
        store = FakeMediaStore.install();
    }

    @After
    public void tearDown() {
        // Releases the players and their notification.
        players.forEach(ActivityController::destroy);
        System.clearProperty("backend.url");
        System.clearProperty("opensubtitles.url");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls for up to 20 seconds, running the main looper each round and sleeping 20 ms
        // between checks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    private static JSONObject item(JGridView grid, int i) {
        return (JSONObject) grid.getAdapter().getItem(i);
    }

    private static ProxyActivity openNext(Activity from) {
        // Asserts that an activity was started, then runs its intent in ProxyActivity, which hosts
        // the app's pages.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(ProxyActivity.class, next).setup().get();
    }

    private VideoPlayerActivity openPlayer(Intent intent) {
        // The controller is stored before idling so the player is released even if later
        // assertions fail.
        players.add(Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup());
        idle();
        return players.get(players.size() - 1).get();
    }

    private static ExoPlayer exo(VideoPlayerActivity player) {
        return (ExoPlayer) ((StyledPlayerView) player.findViewById(IdRes.playerView)).getPlayer();
    }

    /** The page launched for a result from activity (other launches, such as permission requests, are skipped). */
    private static ShadowActivity.IntentForResult pageRequest(Activity activity, Class<?> page) {
        ShadowActivity.IntentForResult request;
        // Each call consumes a queued request, so non-matching ones are dropped for good; null
        // means no remaining request names that page.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (page.getName().equals(request.intent.getStringExtra(ActivityLauncher.EXTRA_PAGE))) return request;
        }
        return null;
    }

    private static int indexOf(JListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((JSONObject) list.getAdapter().getItem(i)).getString(key))) return i;
        }
        // Fails the test when no row has the value, instead of returning -1.
        throw new AssertionError("no row " + value);
    }

    private static void clickRow(JListView list, int i) {
        // Gets a fresh row from the adapter and clicks it, so the list need not be laid out first.
        list.getAdapter().getView(i, null, list).performClick();
        idle();
    }

    @Test
    public void albumPageGroupsDeviceVideosAndPlaysOne() throws Exception {
        // Two Camera videos (dates 300 and 200) and one Movies video should give two albums,
        // Camera listing 2 videos.
        store.add("beach.mp4", "Camera", 300, new byte[10]);
        store.add("party.mp4", "Camera", 200, new byte[10]);
        store.add("trailer.mp4", "Movies", 100, new byte[10]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ViewGroup) main.findViewById(ResId.tabBar)).getChildAt(2).performClick();

        // No storage permission yet: the permission panel shows; its button asks for it.
        View permissionLayout = main.findViewById(ResId.PERMISSION_LAYOUT);
        assertEquals(View.VISIBLE, permissionLayout.getVisibility());
        // The second child of the permission panel is its button.
        Button allow = (Button) ((ViewGroup) permissionLayout).getChildAt(1);
        allow.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // The permission is granted and the result delivered by hand, since no system dialog
        // answers the request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        JGridView grid = main.findViewById(ResId.ALBUM_GRID);
        // Albums load off the main thread, so the test waits for both entries.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(View.GONE, permissionLayout.getVisibility());
        assertEquals("Camera", item(grid, 0).getString("name"));
        assertEquals("2 videos", item(grid, 0).getString("label"));
        assertEquals("Movies", item(grid, 1).getString("name"));

        // The album opens its videos, newest first.
        grid.getAdapter().getView(0, null, grid).performClick();
        ProxyActivity album = openNext(main);
        JListView videos = album.findViewById(ResId.list);
        waitFor(() -> videos.getAdapter().getCount() == 2);
        assertEquals("Camera", ((TextView) album.findViewById(ResId.albumTitleText)).getText().toString());
        // beach.mp4 has the latest date (300), so it comes first.
        assertEquals("beach.mp4", ((JSONObject) videos.getAdapter().getItem(0)).getString("name"));

        // A row opens the player with that video, its title and the notification.
        clickRow(videos, 0);
        Intent playIntent = shadowOf(album).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), playIntent.getComponent().getClassName());
        VideoPlayerActivity player = openPlayer(playIntent);
        assertEquals("beach.mp4", ((TextView) player.findViewById(IdRes.videoTitle)).getText().toString());
        assertEquals(((JSONObject) videos.getAdapter().getItem(0)).getString("uri"),
                exo(player).getCurrentMediaItem().localConfiguration.uri.toString());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1000);
        assertEquals("beach.mp4", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // The notification's buttons act on the player (Close ends the process, so it is not sent).
        new PlayerNotificationReceiver().onReceive(app, new Intent("Pause"));
        assertFalse(exo(player).getPlayWhenReady());
        // The Play button's pending intent is unwrapped to its saved intent and sent to the
        // receiver directly.
        Notification.Action play = Arrays.stream(notification.actions).filter(a -> "Play".contentEquals(a.title)).findFirst().get();
        new PlayerNotificationReceiver().onReceive(app, shadowOf(play.actionIntent).getSavedIntent());
        assertTrue(exo(player).getPlayWhenReady());
    }

    @Test
    public void videosWithoutBucketFormAlbumZero() throws Exception {
        // Granting before the activity starts skips the permission panel.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // A null bucket and an empty bucket land in the same single album, which counts both
        // videos.
        store.add("a.mp4", null, 200, new byte[10]);
        store.add("b.mp4", "", 100, new byte[10]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JGridView grid = main.findViewById(ResId.ALBUM_GRID);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("2 videos", item(grid, 0).getString("label"));

        grid.getAdapter().getView(0, null, grid).performClick();
        ProxyActivity album = openNext(main);
        JListView videos = album.findViewById(ResId.list);
        waitFor(() -> videos.getAdapter().getCount() == 2);
    }

    private VideoPlayerActivity playHttp(String url) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-item playlist started at index 0 from a plain activity; the player's intent is
        // then taken from that activity.
        VideoPlayListItem item = new VideoPlayListItem();
        item.videoUri = url;
        VideoPlayerActivity.start(from, Arrays.asList(item), 0, null);
        return openPlayer(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void sniffedHlsAndDashLinksOpenThePlayer() {
        // Port 1 is only part of the address; the test checks the media item uri for the .m3u8 and
        // .mpd links, not playback.
        for (String url : new String[]{"http://127.0.0.1:1/live.m3u8", "http://127.0.0.1:1/movie.mpd"}) {
            VideoPlayerActivity player = playHttp(url);
            assertEquals(url, exo(player).getCurrentMediaItem().localConfiguration.uri.toString());
        }
    }

    @Test
    public void subtitleSearchDownloadsAndLoadsTheChosenSubtitle() throws Exception {
        File folder = new File(app.getCacheDir(), "subs");
        // One cue served by the stub server; the loaded subtitle must match it byte for byte.
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nHello\n";
        FileUtils.writeStringToFile(new File(folder, "Beach.Movie.srt"), srt, StandardCharsets.UTF_8);
        File config = new File(app.getCacheDir(), "config.json");
        FileUtils.writeStringToFile(config, "{}", StandardCharsets.UTF_8);
        // Port 0 lets each stub pick a free port; getUrl reports it and the app reads it from the
        // system properties below.
        OpenSubtitlesServer subtitles = OpenSubtitlesServer.start(0, folder, "user", "secret");
        BackendServer backend = BackendServer.start(0, config, "user", "secret");
        System.setProperty("opensubtitles.url", subtitles.getUrl());
        System.setProperty("backend.url", backend.getUrl());
        try {
            VideoPlayerActivity player = playHttp("http://127.0.0.1:1/Beach.Movie.mp4");
            player.findViewById(IdRes.subtitleButton).performClick();
            ShadowActivity.IntentForResult searchRequest = pageRequest(player, SubtitleSearchActivity.class);
            ProxyActivity search = Robolectric.buildActivity(ProxyActivity.class, searchRequest.intent).setup().get();
            EditText keyword = search.findViewById(IdRes.keywordInput);
            // The keyword field starts with the video's file name.
            assertEquals("Beach.Movie.mp4", keyword.getText().toString());
            keyword.setText("beach movie");
            JListView languages = search.findViewById(IdRes.listView);
            // Choosing the English row starts the search with the edited keyword.
            clickRow(languages, indexOf(languages, "text", "English"));

            ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
            // The one-element array lets the lambda keep the request it found.
            waitFor(() -> (found[0] = pageRequest(search, SubtitleDownloadActivity.class)) != null);
            ShadowActivity.IntentForResult pickRequest = found[0];
            ProxyActivity pick = Robolectric.buildActivity(ProxyActivity.class, pickRequest.intent).setup().get();
            JListView results = pick.findViewById(IdRes.listView);
            assertEquals(1, results.getAdapter().getCount());
            assertEquals("Beach.Movie.srt", ((JSONObject) results.getAdapter().getItem(0)).getString("title"));

            // "Save As" asks the system picker for a document of the subtitle's type and name.
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("srt", "application/x-subrip");
            clickRow(results, 0);
            // Item 1 of the result's dialog is "Save As".
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // "Save As"
            ShadowActivity.IntentForResult[] save = new ShadowActivity.IntentForResult[1];
            // The picker request is queued from background work, so the test waits for it.
            waitFor(() -> (save[0] = shadowOf(pick).getNextStartedActivityForResult()) != null);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save[0].intent.getAction());
            // The type comes from the srt mapping registered above.
            assertEquals("application/x-subrip", save[0].intent.getType());
            assertEquals("Beach.Movie.srt", save[0].intent.getStringExtra(Intent.EXTRA_TITLE));

            // The row is clicked again, this time choosing Download.
            clickRow(results, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // "Download"
            waitFor(pick::isFinishing);

            // Both pages run in ProxyActivity, so their results are handed back by request code.
            shadowOf(search).callOnActivityResult(pickRequest.requestCode, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
            assertTrue(search.isFinishing());
            // The search page's result goes back to the player, which then loads the downloaded
            // file as a subtitle.
            shadowOf(player).callOnActivityResult(searchRequest.requestCode, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            idle();

            List<MediaItem.SubtitleConfiguration> loaded = exo(player).getCurrentMediaItem().localConfiguration.subtitleConfigurations;
            assertEquals(1, loaded.size());
            assertEquals(srt, FileUtils.readFileToString(new File(loaded.get(0).uri.getPath()), StandardCharsets.UTF_8));
        } finally {
            // Both servers are stopped even if an assertion failed.
            subtitles.stop();
            backend.stop();
        }
    }

    @Test
    public void shiftByTwoSecondsMovesEveryCue() throws Exception {
        File srt = new File(app.getCacheDir(), "movie.srt");
        // The input uses CRLF line endings, and its second cue crosses the hour mark.
        FileUtils.writeStringToFile(srt, "1\r\n00:00:01,500 --> 00:00:03,000\r\nOne\r\n\r\n"
                + "2\r\n00:59:59,000 --> 01:00:00,250\r\nTwo\r\nlines\r\n", StandardCharsets.UTF_8);
        VideoPlayerActivity player = playHttp("http://127.0.0.1:1/movie.mp4");
        Uri[] shifted = new Uri[1];
        new SubtitleShiftDialog(player, Uri.fromFile(srt)).show(uri -> shifted[0] = uri);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each plus click adds 100 ms, so 20 clicks give 2000 ms.
        for (int i = 0; i < 20; i++) dialog.findViewById(IdRes.plusButton).performClick();
        assertEquals("2000ms", ((TextView) dialog.findViewById(IdRes.offsetText)).getText().toString());
        dialog.findViewById(IdRes.confirmButton).performClick();
        // The shifted file is written in the background; the callback hands over its uri.
        waitFor(() -> shifted[0] != null);

        assertFalse(dialog.isShowing());
        // Output uses LF line endings; 00:00:01,500 plus 2 s is 00:00:03,500 and 00:59:59,000 plus
        // 2 s is 01:00:01,000.
        assertEquals("1\n00:00:03,500 --> 00:00:05,000\nOne\n\n2\n01:00:01,000 --> 01:00:02,250\nTwo\nlines\n",
                FileUtils.readFileToString(new File(shifted[0].getPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void videoServerAnswersARangeRequest() throws Exception {
        byte[] bytes = new byte[1000];
        // Each byte holds its index modulo 256, so any slice shows which offsets came back.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Uri video = store.add("my clip.mp4", "Camera", 100, bytes);

        String url = VideoServerService.registerVideo(app, video);
        // The space in the name is encoded as "+" and the server listens on port 58080.
        assertTrue(url, url.endsWith(":58080/my+clip.mp4"));
        ServiceController<VideoServerService> service = Robolectric
                .buildService(VideoServerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The range is inclusive, so 100-199 asks for 100 bytes.
            connection.setRequestProperty("Range", "bytes=100-199");
            assertEquals(206, connection.getResponseCode());
            // A partial answer (206) reports the served range and the total size of 1000.
            assertEquals("bytes 100-199/1000", connection.getHeaderField("Content-Range"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            // copyOfRange excludes its end, so 100 to 200 matches the inclusive 100-199.
            assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), body.toByteArray());
        } finally {
            service.destroy();
        }
    }
}
