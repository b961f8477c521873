/*
 * These tests check bookmarks and history as reached from the browser home page, and bookmark
 * export and import through the system file picker. Pages the app starts for a result are rebuilt
 * in ProxyActivity, and their results are passed back to the starting activity by hand. File
 * access goes through the shadow content resolver: an output stream captures an export, and an
 * input stream plus NameCursor serve an import, both under the FILE uri.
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
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.Bookmark;
import com.velvino.main.MainActivity;

import app.R;
import app.browser.BrowserFragment;
import app.ui.BookmarkActivity;
import app.ui.HistoryActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks and history from the browser page, and the bookmark file export/import. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryTest {
    /**
     * Every picker in these tests returns this uri, and the shadow resolver serves its streams and
     * name.
     */
    private static final Uri FILE = Uri.parse("content://bookmarks.test/video-download-bookmark.html");

    private MainActivity activity;
    private BrowserFragment home;

    private Tab openAddress(String url) {
        // Each call starts a new MainActivity and replaces both fields.
        activity = start();
        home = home(activity);
        return typeAddress(home, url);
    }

    /** Opens a list page from a home button, taps its row and returns the pick to the browser. */
    private void pickFromHome(int button, Class<?> pageClass, int position) throws InterruptedException {
        // The home button starts the list page for a result; that intent is rebuilt as a
        // ProxyActivity.
        home.getView().findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ProxyActivity page = openPage(started.intent, pageClass);
        JListView list = page.findViewById(R.id.list);
        // Rows load asynchronously, so the test waits until the list has a row at the position.
        waitFor(() -> list.getAdapter().getCount() > position);
        row(list, position).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The page's result is fed to the main activity as if the page had returned, and the
        // browser then opens the picked url.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        idle();
    }

    @Test
    public void bookmarkedPageOpensAgainFromBookmarkList() throws Exception {
        Tab tab = openAddress("http://example.com/");
        tab.findViewById(R.id.bookmark).performClick();
        assertEquals("save to bookmark", ShadowToast.getTextOfLatestToast());
        // Hiding the tabs goes back to the home page, whose buttons pickFromHome needs.
        tab.findViewById(R.id.hide_tabs).performClick();

        pickFromHome(R.id.home_bookmark, BookmarkActivity.class, 0);
        Tab reopened = home.getBrowser().getCurrTab();
        // Opening a bookmark creates a new tab rather than reusing the one that saved it.
        assertNotSame(tab, reopened);
        assertEquals("http://example.com/", shadowOf(reopened.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void finishedPageAppearsInHistoryAndOpensFromIt() throws Exception {
        Tab tab = openAddress("http://example.com/news");
        CommonWebView webview = tab.getWebview();
        // The page-finished callback is invoked directly, since no page is loaded; this is what
        // records the history entry.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "http://example.com/news");
        tab.findViewById(R.id.hide_tabs).performClick();

        // row 0 is the day's header, row 1 the page
        pickFromHome(R.id.home_history, HistoryActivity.class, 1);
        assertEquals("http://example.com/news", shadowOf(home.getBrowser().getCurrTab().getWebview()).getLastLoadedUrl());
    }

    private ProxyActivity openBookmarkPage() {
        activity = start();
        home = home(activity);
        home.getView().findViewById(R.id.home_bookmark).performClick();
        // The bookmark page is opened without picking a row, so its menu can be used.
        return openPage(shadowOf(activity).getNextStartedActivityForResult().intent, BookmarkActivity.class);
    }

    /** Picks FILE in the system picker that the bookmark page's menu item opens. */
    private void pickFile(ProxyActivity page, String menuItem) {
        page.findViewById(R.id.bookmark_more).performClick();
        pickMenuItem(menuItem);
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // The picker answers RESULT_OK with FILE as its data, for both export and import.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FILE));
        idle();
    }

    private void importFile(ProxyActivity page, String html) {
        // The cursor gives the file's display name and the input stream gives the HTML to parse.
        shadowOf(page.getContentResolver()).setCursor(FILE, new NameCursor());
        shadowOf(page.getContentResolver()).registerInputStream(FILE, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        pickFile(page, "Import (compatible with chrome)");
    }

    @Test
    public void bookmarksExportToHtmlAndImportBack() throws Exception {
        // Ampersands, angle brackets and quotes test that export escapes and import decodes them
        // back.
        Bookmark.addBookmark("Tom & Jerry <3", "http://a.example/?x=1&y=\"2\"", null);
        Bookmark.addBookmark("Example", "http://example.com/", null);
        ProxyActivity page = openBookmarkPage();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The export writes into memory, so its text can be imported again below.
        shadowOf(page.getContentResolver()).registerOutputStream(FILE, out);
        pickFile(page, "Export (compatible with chrome)");
        assertEquals("export finish", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.bookmark_more).performClick();
        pickMenuItem("Delete All");
        // Delete All asks for confirmation; the positive button empties the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        JListView list = page.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());

        importFile(page, out.toString("UTF-8"));
        // Import restores both bookmarks in their exported order.
        waitFor(() -> list.getAdapter().getCount() == 2);
        List<Bookmark> bookmarks = Bookmark.getBookmarkList();
        assertEquals("Tom & Jerry <3", bookmarks.get(0).title);
        assertEquals("http://a.example/?x=1&y=\"2\"", bookmarks.get(0).url);
        assertEquals("Example", bookmarks.get(1).title);
    }

    @Test
    public void chromeFileImportsUnescaped() throws Exception {
        ProxyActivity page = openBookmarkPage();
        // A Chrome-style file writes & and < as entities; the import stores the decoded text in
        // both title and url.
        importFile(page, "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n"
                + "    <DT><A HREF=\"http://c.example/?a=1&amp;b=2\" ADD_DATE=\"1\">Tom &amp; Jerry &lt;3</A>\n"
                + "</DL><p>\n");
        JListView list = page.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Import finish", ShadowToast.getTextOfLatestToast());
        Bookmark bookmark = Bookmark.getBookmarkList().get(0);
        assertEquals("Tom & Jerry <3", bookmark.title);
        assertEquals("http://c.example/?a=1&b=2", bookmark.url);
    }

    /** What the document provider reports for the picked file. */
    private static final class NameCursor extends BaseCursor {
        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
        }

        @Override
        public String getString(int index) {
            return "video-download-bookmark.html";
        }

        @Override
        public void close() {
        }
    }
}
