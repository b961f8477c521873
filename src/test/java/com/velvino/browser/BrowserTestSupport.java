/*
 * Static helpers the browser tests use to start the app and act on its dialogs, menus and lists
 * the way a user would. Each helper that can post work runs the main looper before returning, so
 * callers see settled views. Dialogs and popup menus are looked up in Robolectric's shadow
 * registries, not held, so each step acts on whatever the previous step opened. waitFor covers
 * work that finishes on other threads.
 */
package com.velvino.browser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;
import com.velvino.main.MainActivity;

import app.R;
import app.browser.BrowserFragment;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Drives the app's own screens the way a user would, for the browser tests. */
final class BrowserTestSupport {

    /**
     * setup() takes the activity through create, start and resume, and idle then runs the work it
     * posted.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the first BrowserFragment the fragment manager holds, and fails the test if there is
     * none.
     */
    static BrowserFragment home(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowserFragment) return (BrowserFragment) fragment;
        }
        throw new AssertionError("no browser page");
    }

    /** Types into the home page's address bar; the returned tab is the one the address opened in. */
    static Tab typeAddress(BrowserFragment home, String text) {
        // Clicking the address field opens an input dialog, which type() fills and confirms before
        // the current tab is read.
        home.getView().findViewById(R.id.home_address).performClick();
        type(text);
        return home.getBrowser().getCurrTab();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (network answers arrive on other threads). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Allows 15 seconds. The looper runs before each check so that results posted to the main
        // thread can land, with a 20 ms pause between polls.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Types into the open input dialog and confirms it. */
    private static void type(String text) {
        // Searches the shown dialogs newest first and skips any that are no longer showing; it
        // takes the first one with an EditText anywhere in its view tree, treats it as an
        // AlertDialog and presses its positive button.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            EditText input = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), EditText.class) : null;
            if (input != null) {
                input.setText(text);
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no input dialog");
    }

    static void pickMenuItem(String title) {
        // Matches the exact title text and calls the menu's click listener through the shadow
        // instead of clicking a view; the first match wins.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (title.equals(item.getTitle().toString())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens the page a launch intent names, in its host activity. */
    static ProxyActivity openPage(Intent intent, Class<?> page) {
        // The launch intent carries the page's class name in the EXTRA_PAGE extra; a mismatch
        // fails the test and shows the intent.
        if (!page.getName().equals(intent.getStringExtra(ActivityLauncher.EXTRA_PAGE))) {
            throw new AssertionError("started " + intent);
        }
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A list row as the list shows it, with its click handling. */
    static View row(JListView list, int position) {
        // Passing null as convertView makes the adapter build a fresh row each call.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Depth-first search that checks a view before its children; returns the view itself if it
     * matches, and null when nothing in the subtree matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private BrowserTestSupport() {
    }
}
