/*
 * Robolectric tests that drive MainActivity's task list and the pages it starts. Tasks are seeded
 * as stored Plans with savePlan, or added through the new-task form, and then the main screen is
 * started. Clicks on the list record activity and service intents in the shadows instead of
 * running them. Each recorded page intent is rebuilt in ProxyActivity with openPage, and a page's
 * result goes back to the main screen through returnResult. The main controller and the HTTP
 * server are fields so tearDown can stop whatever a test started.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.TaskListView;
import com.valretro.download.core.AbstractDownloader;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8;
import com.valretro.juicer.view.JListView;
import com.velvino.main.MainActivity;

import app.R;
import app.download.ui.NewDownloadActivity;
import app.download.ui.TaskDetailActivity;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The downloads page of the main screen and the download pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {
    /**
     * The Robolectric application; its shadow records started services and activities and holds
     * granted permissions.
     */
    private Application app;
    /**
     * Stays null until startMain runs; tearDown checks for that.
     */
    private ActivityController<MainActivity> main;
    /**
     * Only the resolution test starts a server; others leave this null.
     */
    private NanoHTTPD server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so every test begins with the notification permission
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow the lifecycle order; the null checks cover tests that
        // start neither the main screen nor a server.
        if (main != null) main.pause().stop().destroy();
        if (server != null) server.stop();
    }

    @Test
    public void addsCopiedUrlThroughTheFormAndListsItWithProgress() throws Exception {
        // The url is only stored and put into intents; the test reads the recorded service intent
        // and never transfers anything.
        String url = "http://127.0.0.1:9/holiday.mp4";
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("url", url));
        // The clipboard is filled before the main screen starts, and the form later shows this url
        // prefilled.
        startMain();

        main.get().findViewById(R.id.dl_add_button).performClick();
        // The add button starts the form for a result; the shadow records that request instead of
        // launching it.
        ShadowActivity.IntentForResult form = shadowOf(main.get()).getNextStartedActivityForResult();
        Activity page = openPage(form.intent);
        assertEquals(url, ((EditText) page.findViewById(R.id.urlInput)).getText().toString());
        ((EditText) page.findViewById(R.id.filenameInput)).setText("holiday.mp4");
        page.findViewById(R.id.dl_ok).performClick();
        // The form must have finished by now; its result code and intent are delivered to the main
        // screen as the platform would deliver them.
        returnResult(page, form.intent);

        List<Plan> plans = Plan.getPlanList();
        assertEquals(1, plans.size());
        Plan plan = plans.get(0);
        assertEquals(url, plan.url);
        assertEquals("holiday.mp4", plan.fileName);
        // The service is not run; getNextStartedService returns the recorded startService intent
        // and removes it from the queue.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("Start", start.getStringExtra("action"));
        assertEquals((long) plan.getId(), start.getLongExtra("taskId", 0));
        assertEquals("add success", ShadowToast.getTextOfLatestToast());
        // Rows of the list adapter are JSONObjects keyed by plan field names.
        assertEquals("holiday.mp4", rows().get(0).getString("fileName"));

        // The list polls the stored plans, so progress written by the download shows by itself.
        Plan.updateProgress(plan.getId(), 30, "30 / 100", 2048);
        // Nothing refreshes the list directly here, so waitFor polls up to 100 times, 50 ms apart,
        // about five seconds in all.
        waitFor(() -> "30 / 100".equals(rows().get(0).getString("progress")));
    }

    @Test
    public void formRefusesEmptyUrl() {
        // DownloadInfo(null, "") gives the form an empty url while the file name is still filled
        // in.
        Intent intent = ActivityLauncher.createIntent(app, NewDownloadActivity.class)
                .putExtra("downloadInfo", new DownloadInfo(null, ""))
                .putExtra("enableParallel", true);
        Activity page = openPage(intent);
        ((EditText) page.findViewById(R.id.filenameInput)).setText("video.mp4");

        page.findViewById(R.id.dl_ok).performClick();

        assertEquals("url is null", ShadowToast.getTextOfLatestToast());
        // A refused form stays open instead of finishing with a result.
        assertFalse(page.isFinishing());
    }

    @Test
    public void hlsTaskGoesThroughTheResolutionPicker() throws Exception {
        // Port 0 takes a free port; every path gets the same one-segment media playlist, so both
        // low.m3u8 and hi.m3u8 resolve.
        server = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                String body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n";
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", body);
            }
        };
        server.start();
        String base = "http://127.0.0.1:" + server.getListeningPort();
        // A master playlist with two variants: 640x360 at 800000 and 1280x720 at 2400000
        // bandwidth.
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\nhi.m3u8\n";
        // A type 2 plan in status "Resolution", the state in which its row offers the resolution
        // button.
        long id = savePlan("show.mp4", base + "/master.m3u8", 2, "Resolution");
        // The parsed master playlist is saved in the task folder, so the picker reads its variants
        // from there.
        M3u8Downloader.saveM3U8(AbstractDownloader.getTaskDir(app, id), base + "/master.m3u8",
                M3U8.parse(base + "/master.m3u8", master));
        startMain();

        rowView(0).findViewById(R.id.resolution).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main.get()).getNextStartedActivityForResult();
        Activity page = openPage(picker.intent);
        JListView videoList = page.findViewById(R.id.video_list);
        // Two items, one per variant of the master playlist.
        assertEquals(2, videoList.getAdapter().getItems().size());
        // The row icon is a ViewIds number, so it must name the pinned drawable.
        int icon = videoList.getAdapter().getData().get(0).getIntValue("icon");
        assertEquals("banner_text", app.getResources().getResourceEntryName(icon));
        // Position 1 is the second variant, 1280x720, which is why hi.m3u8 is expected below.
        videoList.getAdapter().getView(1, null, videoList).performClick();
        page.findViewById(R.id.dl_resolution_ok).performClick();
        returnResult(page, picker.intent);

        // The service start can arrive after the result is handled, so the test polls for it
        // before reading it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("Start", start.getStringExtra("action"));
        Plan plan = Plan.getPlan(id);
        assertEquals(base + "/hi.m3u8", plan.getExtralM3U8ResolutionInfo().videoUrl);
        // Picking a resolution keeps the task type at 2 and moves the status to "Downloading".
        assertEquals(2, plan.type);
        assertEquals("Downloading", plan.status);
    }

    @Test
    public void finishedMergeShowsItsLog() throws Exception {
        long id = savePlan("movie.mp4", "http://127.0.0.1:9/movie.m3u8", 2, "Finish");
        // The log is written at the task folder path with "log" appended, and the log page must
        // show exactly this text.
        FileUtils.writeStringToFile(new File(AbstractDownloader.getTaskDir(app, id) + "log"),
                "ffmpeg: merge done", "utf-8");
        startMain();

        rowView(0).findViewById(R.id.more).performClick();
        clickMenuItem("View log");

        Activity page = openPage(shadowOf(main.get()).getNextStartedActivity());
        assertEquals("ffmpeg: merge done", ((TextView) page.findViewById(R.id.logText)).getText().toString());
    }

    @Test
    public void forceMergeOfAPlainFileTaskClosesItsDialog() {
        // A finished type 1 task; the detail page opens with type "software".
        long id = savePlan("clip.mp4", "http://127.0.0.1:9/clip.mp4", 1, "Finish");
        Activity page = openPage(ActivityLauncher.createIntent(app, TaskDetailActivity.class)
                .putExtra("taskId", id).putExtra("type", "software"));
        ArrayList<View> buttons = new ArrayList<>();
        // Buttons are found by their visible text, since the dialog's views are looked up through
        // the decor view.
        page.getWindow().getDecorView().findViewsWithText(buttons, "Force merge", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // a plain file has nothing to merge: the progress dialog must not stay up
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openUrlOpensTheTaskUrl() {
        // Status "Failed" is what a paused task is stored as.
        savePlan("clip.mp4", "http://127.0.0.1:9/clip.mp4", 1, "Failed");
        startMain();

        rowView(0).findViewById(R.id.more).performClick();
        clickMenuItem("Open URL");

        // Open URL starts a VIEW intent whose data is the task's own url.
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:9/clip.mp4", opened.getDataString());
    }

    @Test
    public void searchFiltersTheList() {
        // Two tasks, so the filter has one to drop.
        savePlan("Holiday trip.mp4", "http://127.0.0.1:9/a.mp4", 1, "Failed");
        savePlan("concert.mp4", "http://127.0.0.1:9/b.mp4", 1, "Failed");
        startMain();
        assertEquals(2, rows().size());

        main.get().findViewById(R.id.dl_search_button).performClick();
        EditText input = main.get().findViewById(R.id.SEARCH_INPUT);
        assertEquals(View.VISIBLE, input.getVisibility());
        // The upper-case query still matches "Holiday trip.mp4", so the filter ignores case.
        input.setText("HOLI");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertEquals(1, rows().size());
        assertEquals("Holiday trip.mp4", rows().get(0).getString("fileName"));
    }

    // helpers

    private void startMain() {
        // setup runs create, start and resume; idling the main looper then runs work posted during
        // start-up.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TaskListView taskList() {
        return main.get().findViewById(R.id.TASK_LIST);
    }

    private List<JSONObject> rows() {
        return taskList().getListView().getAdapter().getData();
    }

    private View rowView(int position) {
        ListView list = taskList().getListView();
        // getChildAt counts from the first visible row; when the row is not laid out, the adapter
        // builds a detached view whose clicks still reach the row's listeners.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    private Activity openPage(Intent intent) {
        assertNotNull(intent);
        // Every page runs inside ProxyActivity, and the intent names the page to host.
        Activity page = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private void returnResult(Activity page, Intent request) {
        // Delivering a result from a page that has not finished would test nothing, so finishing
        // is asserted first.
        assertTrue(page.isFinishing());
        shadowOf(main.get()).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickMenuItem(String title) {
        // The popup is never really shown; the listener is called directly with the item whose
        // title matches.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails loudly when no item has the title, instead of letting the test go on without a
        // click.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Saves the plan directly, bypassing the add path, so no service intent is recorded for it.
     */
    private long savePlan(String fileName, String url, int type, String status) {
        Plan plan = new Plan();
        plan.fileName = fileName;
        plan.url = url;
        plan.type = type;
        plan.status = status;
        plan.save();
        return plan.getId();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the last try the condition is asserted once more, so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
