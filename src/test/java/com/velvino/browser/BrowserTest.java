/*
 * Robolectric tests that drive MainActivity's browser page through the BrowserTestSupport helpers,
 * then check the tab's views, the shadow WebView, toasts and started intents. A real page never
 * loads, so the test calls the WebView callbacks by hand through the shadow: progress, title, long
 * press, onCreateWindow and JavaScript results. Each test starts its own activity, and the
 * openAddress helper saves it and its BrowserFragment in fields that later steps read. The
 * extraction test points the app at a local BackendServer through the backend.url system property
 * and clears that property in its finally block.
 */
package com.velvino.browser;

import static com.velvino.browser.BrowserTestSupport.home;
import static com.velvino.browser.BrowserTestSupport.idle;
import static com.velvino.browser.BrowserTestSupport.openPage;
import static com.velvino.browser.BrowserTestSupport.pickMenuItem;
import static com.velvino.browser.BrowserTestSupport.row;
import static com.velvino.browser.BrowserTestSupport.start;
import static com.velvino.browser.BrowserTestSupport.typeAddress;
import static com.velvino.browser.BrowserTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.SiteSetting;
import com.velvino.main.MainActivity;

import app.R;
import app.browser.BrowserFragment;
import app.ui.SiteSettingActivity;
import app.ui.SniffActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.backend.BackendServer;

/** The browser page from the app's start: address, tabs, search engine, site settings, extraction. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Gives each test a new directory that is deleted afterwards; only the extraction test uses
     * it, to hold the backend's config and the files it serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openAddress, or directly by a test that types no address, so later steps can reach
     * menus, started intents and the Browser.
     */
    private MainActivity activity;
    private BrowserFragment home;

    /**
     * Starts the app, finds its browser page and types the text into the address bar, filling the
     * activity and home fields on the way; returns the tab that is current after the input dialog
     * is confirmed.
     */
    private Tab openAddress(String typed) {
        activity = start();
        home = home(activity);
        return typeAddress(home, typed);
    }

    @Test
    public void typedAddressLoadsInNewTab() {
        Tab tab = openAddress("example.com");
        CommonWebView webview = tab.getWebview();
        // The shadow records the last loaded URL, the reload count and the chrome client the tab
        // installed, so the test can assert on them and call the client.
        ShadowWebView page = shadowOf(webview);
        assertEquals("http://example.com", page.getLastLoadedUrl());
        // The tab counter shows the number of open tabs: one after the first address.
        assertEquals("1", ((TextView) tab.findViewById(R.id.tab_count)).getText().toString());

        WebChromeClient chrome = page.getWebChromeClient();
        // Progress 40 means the page is still loading, so the test expects the progress bar and
        // stop button to show and the reload button to be hidden.
        chrome.onProgressChanged(webview, 40);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.stop).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.reload).getVisibility());
        chrome.onReceivedTitle(webview, "Example Domain");
        // At 100 the load counts as finished, so the title delivered just before shows and the
        // progress bar hides.
        chrome.onProgressChanged(webview, 100);
        assertEquals("Example Domain", ((TextView) tab.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.progress_bar).getVisibility());

        // Once loading has ended, reload is the visible button; the shadow counts reload calls, so
        // one click gives exactly 1.
        tab.findViewById(R.id.reload).performClick();
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void tabListSwitchesAndClosesTabs() {
        Tab first = openAddress("http://a.example/");
        // long press on a link: "open in new tab"
        ShadowWebView page = shadowOf(first.getWebview());
        // Marks the pressed spot as a link to b.example; the long-click handler reads this hit
        // test result to build its choice dialog.
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://b.example/"));
        page.getOnLongClickListener().onLongClick(first.getWebview());
        // Item 0 of the link dialog opens the link in a new tab; idle runs the posted work so the
        // new tab becomes current.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Browser browser = home.getBrowser();
        Tab second = browser.getCurrTab();
        assertNotSame(first, second);
        assertEquals("http://b.example/", shadowOf(second.getWebview()).getLastLoadedUrl());
        assertEquals("2", ((TextView) second.findViewById(R.id.tab_count)).getText().toString());

        ((View) second.findViewById(R.id.tab_count).getParent()).performClick();
        // Clicking the counter's parent opens the tab list dialog; the checks assume rows are in
        // opening order, so row 0 is the first tab.
        JListView list = ShadowDialog.getLatestDialog().findViewById(R.id.tab_list);
        assertEquals(2, list.getAdapter().getCount());
        // row() builds the row through the list's adapter, so the click runs the adapter's own
        // handler.
        row(list, 0).performClick();
        assertSame(first, browser.getCurrTab());

        ((View) first.findViewById(R.id.tab_count).getParent()).performClick();
        list = ShadowDialog.getLatestDialog().findViewById(R.id.tab_list);
        // Removing row 1 (the second tab) must leave the first tab current, and the child count
        // shows the tab's view also left the Browser layout.
        row(list, 1).findViewWithTag("remove").performClick();
        assertEquals(1, browser.getTabList().size());
        assertSame(first, browser.getCurrTab());
        assertEquals(1, browser.getChildCount());

        ((View) first.findViewById(R.id.tab_count).getParent()).performClick();
        // Close-all must empty both the tab list and the Browser's view children.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_all).performClick();
        assertEquals(0, browser.getTabList().size());
        assertEquals(0, browser.getChildCount());
    }

    @Test
    public void searchEngineChoiceChangesIconAndSearchUrl() {
        activity = start();
        home = home(activity);
        // The engine button opens a popup menu, and pickMenuItem runs the entry whose title is
        // exactly "Bing".
        home.getView().findViewById(R.id.home_engine).performClick();
        pickMenuItem("Bing");
        ImageView icon = home.getView().findViewById(R.id.search_engine_icon);
        // getCreatedFromResId reports which resource the icon's drawable was built from.
        assertEquals(R.drawable.ic_bing, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Text with a space is searched rather than loaded as an address, and the space becomes
        // "+" in the query: "cute cats" gives q=cute+cats.
        Tab tab = typeAddress(home, "cute cats");
        assertEquals("https://www.bing.com/search?q=cute+cats", shadowOf(tab.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void siteBlockNewTabSettingHolds() {
        Tab tab = openAddress("http://example.com/page");
        // The tab menu's "Site Settings" starts an activity and passes the page's host as the
        // "site" extra, so the /page path is dropped.
        tab.findViewById(R.id.menu).performClick();
        pickMenuItem("Site Settings");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("example.com", intent.getStringExtra("site"));
        // openPage fails unless the intent names SiteSettingActivity; it then builds the host
        // activity with that intent.
        ProxyActivity settings = openPage(intent, SiteSettingActivity.class);
        ((SwitchCompat) settings.findViewById(R.id.blockOpenTabSwitch)).setChecked(true);
        // Turning the switch on writes the setting for the host straight away, with no save step.
        assertTrue(SiteSetting.canBlockOpenTab("example.com"));

        // the page asks for a new window (window.open / target=_blank)
        CommonWebView webview = tab.getWebview();
        // Mimics what WebView passes to onCreateWindow: a message on the main looper that carries
        // a WebViewTransport for the new window.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webview.new WebViewTransport();
        // Returning false tells the WebView that no window was made; the tab count stays at 1 and
        // a toast explains the block.
        assertFalse(shadowOf(webview).getWebChromeClient().onCreateWindow(webview, false, true, message));
        assertEquals(1, home.getBrowser().getTabList().size());
        assertEquals("block open tab", ShadowToast.getTextOfLatestToast());

        // Turns the setting off directly and reuses the same message; now the window is accepted
        // and a second tab is added.
        SiteSetting.setBlockOpenTab("example.com", false);
        assertTrue(shadowOf(webview).getWebChromeClient().onCreateWindow(webview, false, true, message));
        assertEquals(2, home.getBrowser().getTabList().size());
    }

    @Test
    public void tabMenuOnATabWithNoAddressDoesNotThrow() {
        // Checks that each tab menu entry copes with a tab that has no URL yet.
        Tab opener = openAddress("http://example.com/page");
        // a page opens a window (window.open); the new tab has no address until it loads
        CommonWebView webview = opener.getWebview();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webview.new WebViewTransport();
        // The window is accepted, so the new, not-yet-loaded tab becomes current and the menu
        // entries below run against it.
        assertTrue(shadowOf(webview).getWebChromeClient().onCreateWindow(webview, false, true, message));
        Tab opened = home.getBrowser().getCurrTab();
        assertNotSame(opener, opened);
        // Each entry is picked on the opened tab in turn; reaching the final check shows that none
        // of them threw on the missing address.
        for (String item : new String[]{"Site Settings", "Share", "Copy Url"}) {
            opened.findViewById(R.id.menu).performClick();
            pickMenuItem(item);
        }
        // no host: "Site Settings" opened the list of sites
        assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("site"));
    }

    @Test
    public void extractResultOpensSniffScreenWithVideos() throws Exception {
        // The backend reads config.json (an empty object here) and serves this directory's files
        // under /files/.
        File dir = folder.newFolder();
        File config = new File(dir, "config.json");
        Files.write(config.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // The page holds a single video element, the one the extracted result should report.
        Files.write(new File(dir, "page.html").toPath(), "<html><body><video src=\"movie.mp4\"></video></body></html>".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server choose a free port; getUrl then gives the base address that the
        // page URL and backend.url are built from.
        BackendServer server = BackendServer.start(0, config, "user", "password");
        System.setProperty("backend.url", server.getUrl());
        try {
            String pageUrl = server.getUrl() + "/files/page.html";
            Tab tab = openAddress(pageUrl);
            ShadowWebView page = shadowOf(tab.getWebview());
            // Extraction works off the main thread, which is why the test polls with waitFor
            // instead of a single idle.
            tab.findViewById(R.id.extract).performClick();
            // the backend's script runs in the page; Robolectric runs no JavaScript, so its value
            // (the page's one video) is handed back by hand
            waitFor(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().contains("movie.mp4"));
            // The JSON handed back has the shape the app reads: a video array of url objects and
            // an empty fuzzyVideo array.
            String videoUrl = server.getUrl() + "/files/movie.mp4";
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"video\":[{\"url\":\"" + videoUrl + "\"}],\"fuzzyVideo\":[]}");
            idle();

            // A delivered result starts SniffActivity, whose list should hold exactly one row
            // showing the video URL.
            ProxyActivity sniff = openPage(shadowOf(activity).getNextStartedActivity(), SniffActivity.class);
            JListView list = sniff.findViewById(R.id.videoList);
            assertEquals(1, list.getAdapter().getCount());
            TextView url = row(list, 0).findViewWithTag("url");
            assertEquals(videoUrl, url.getText().toString());

            // again, but the tab is closed while the page still runs the script
            ValueCallback<String> first = page.getLastEvaluatedJavascriptCallback();
            // Starts a second extraction on the same tab.
            tab.findViewById(R.id.extract).performClick();
            // Waiting for a new callback makes sure the second script is under way before the tab
            // is closed.
            waitFor(() -> page.getLastEvaluatedJavascriptCallback() != first);
            ((View) tab.findViewById(R.id.tab_count).getParent()).performClick();
            // Closing all tabs removes the tab whose script is still pending.
            ShadowDialog.getLatestDialog().findViewById(R.id.close_all).performClick();
            // Delivers the result to the closed tab's callback; the check below expects no screen
            // to start for it.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"video\":[{\"url\":\"" + videoUrl + "\"}],\"fuzzyVideo\":[]}");
            idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Cleared in finally so that later tests do not reach a server that has been stopped.
            System.clearProperty("backend.url");
            server.stop();
        }
    }
}
