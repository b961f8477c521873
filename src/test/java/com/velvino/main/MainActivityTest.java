/*
 * Robolectric tests for MainActivity: the tab bar and pager for its three pages, the back-press
 * exit dialog with its option to clear data, and the start-up work that downloads the
 * configuration and ad-block rules. Each test starts a fresh activity with setup() and an idle
 * looper, then finds views through ResId constants. Results are checked on the app's own stores,
 * History, CookieManager, AppConfig and AdBlockFilter, rather than on the screen alone.
 */
package com.velvino.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;

import com.valretro.juicer.view.JViewPager;
import com.velvino.entity.History;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.bookmark.AdBlockFilter;
import app.bookmark.AppConfig;
import app.browser.AlbumFragment;
import app.browser.BrowserFragment;
import app.browser.DownloadFragment;
import app.resource.ResId;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() runs the activity to resumed, and idling runs the work it posted.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void tabBarSwitchesTheThreePages() {
        MainActivity activity = start();
        // Each tab bar entry is a group whose child 0 carries the selected flag that marks the
        // current page.
        ViewGroup tabBar = activity.findViewById(ResId.tabBar);
        JViewPager pager = activity.findViewById(ResId.viewPager);
        assertEquals(3, tabBar.getChildCount());
        assertTrue(pager.getAdapter().getItem(0) instanceof BrowserFragment);
        assertTrue(pager.getAdapter().getItem(1) instanceof DownloadFragment);
        assertTrue(pager.getAdapter().getItem(2) instanceof AlbumFragment);

        // Clicking entry 1 must move the pager to page 1 and move the selection from entry 0 to
        // entry 1.
        tabBar.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((ViewGroup) tabBar.getChildAt(1)).getChildAt(0).isSelected());
        assertFalse(((ViewGroup) tabBar.getChildAt(0)).getChildAt(0).isSelected());

        tabBar.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // getItem hands back the live page, not a new fragment.
        assertSame(pager.getAdapter().getItem(2), pager.getAdapter().getItem(2));
        assertTrue(pager.getAdapter().getItem(2).isAdded());

        // Back from another page returns to the browser page.
        activity.onBackPressed();
        // The back press from page 2 returns to page 0 and leaves the activity running.
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    /**
     * A back press on the browser page is expected to show the exit dialog; this returns the
     * latest dialog once it is confirmed to be showing.
     */
    private Dialog backToExitDialog(MainActivity activity) {
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void exitWithClearDataBoxClearsHistoryAndCookies() {
        MainActivity activity = start();
        // Stores a history entry and a cookie so the test can see whether the exit removes them.
        History.addHistory("Example", "https://example.org/");
        CookieManager.getInstance().setCookie("https://example.org/", "k=v");

        Dialog dialog = backToExitDialog(activity);
        ((CheckBox) dialog.findViewById(ResId.clearDataCheckBox)).setChecked(true);
        // Confirms with the box ticked; idling runs the work it posted before the checks.
        dialog.findViewById(ResId.confirmButton).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        // An empty result means the entry added above was removed.
        assertTrue(History.getHistory(10, "").isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"));
    }

    @Test
    public void exitWithoutTheBoxKeepsData() {
        MainActivity activity = start();
        History.addHistory("Example", "https://example.org/");

        Dialog dialog = backToExitDialog(activity);
        // Confirms without ticking the box, so the entry must still be in history.
        dialog.findViewById(ResId.confirmButton).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(History.getHistory(10, "").isEmpty());
    }

    @Test
    public void cancelClosesTheDialogOnly() {
        MainActivity activity = start();
        Dialog dialog = backToExitDialog(activity);
        View cancel = dialog.findViewById(ResId.cancelButton);
        // Cancel must only dismiss the dialog and leave the activity running.
        cancel.performClick();

        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startupWorkStoresTheConfigAndAppliesItsAdBlockRules() throws Exception {
        File dir = folder.newFolder();
        File config = new File(dir, "config.json");
        // The server starts before the config is written because the rule URL inside the config
        // needs the server's address.
        BackendServer server = BackendServer.start(0, config, "user", "password");
        Files.write(new File(dir, "rules.txt").toPath(), "ads.example/banner\n".getBytes(StandardCharsets.UTF_8));
        // The config turns updates off and names one adblockRule script, version 1, whose URL
        // points at rules.txt on this server.
        Files.write(config.toPath(), ("{\"version\":{\"canUpdate\":false},\"script\":{\"adblockRule\":"
                + "{\"name\":\"adblockRule\",\"version\":1,\"url\":\"" + server.getUrl() + "/files/rules.txt\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.url", server.getUrl());
        try {
            MainActivity activity = start();
            // the start-up work runs behind the licence check, which the stand-in never passes
            ReflectionHelpers.callInstanceMethod(activity, "initStartup");
            // Polls for up to 15 seconds, running the main looper after each pause so that posted
            // results can land, until the downloaded rule blocks a matching URL.
            long end = System.currentTimeMillis() + 15000;
            while (!AdBlockFilter.isAdUrl("https://ads.example/banner.js")) {
                if (System.currentTimeMillis() > end) fail("the ad-block rule never applied");
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // The stored config can be read back by its "version" key.
            assertNotNull(AppConfig.getJsonObject(activity, "version"));
            // A URL that does not match the rule must not be blocked, so the check above did not
            // pass by blocking everything.
            assertFalse(AdBlockFilter.isAdUrl("https://example.org/"));
        } finally {
            System.clearProperty("backend.url");
            // Cleared in finally so that no other test keeps the address of a stopped server.
            server.stop();
        }
    }
}
