/*
 * Robolectric tests that open the settings screen, tap a row by its label and check that the
 * stored value reaches the code that reads it. openSettings starts SettingActivity through its
 * launcher and rebuilds the recorded intent in ProxyActivity. Pages a row opens are rebuilt the
 * same way by openPage, which first checks which page the intent names. Dialogs are answered
 * through the latest AlertDialog shadow, and idle runs the work they post. One test swaps in
 * ProApp through @Config so the pro-only path runs.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JListView;
import com.velvino.browser.Browser;
import com.velvino.browser.Tab;
import com.velvino.core.Setting;
import com.velvino.entity.History;
import com.velvino.entity.SiteSetting;

import app.AppManager;
import app.R;
import base.BaseApplication;
import helper.ListHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the pages it opens: each setting reaches the code that reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** An application of the pro build, where the thread-count picker is allowed. */
    public static class ProApp extends BaseApplication {
        @Override
        public boolean isProVersion() {
            return true;
        }
    }

    /**
     * Kept so the language test can pause and resume the settings screen.
     */
    private ActivityController<ProxyActivity> settings;

    /** Opens the settings screen the way the browser's help item does. */
    private ProxyActivity openSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // launch only records the intent; the screen is built from that recorded intent.
        SettingActivity.launch(app);
        settings = Robolectric.buildActivity(ProxyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return settings.get();
    }

    private static ProxyActivity openPage(ProxyActivity from, Class<?> page) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The page class travels as a name in the EXTRA_PAGE extra, so comparing names checks
        // which page was asked for.
        assertEquals(page.getName(), intent.getStringExtra(ActivityLauncher.EXTRA_PAGE));
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the settings row labelled with the given string. */
    private static void tapRow(ProxyActivity activity, int label) {
        View text = find(activity.getWindow().getDecorView(), activity.getString(label));
        ((View) text.getParent()).performClick();
        idle();
    }

    /**
     * Depth-first search in child order; the first TextView whose text equals the given string
     * wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(ProxyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void typeAndConfirm(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void userAgentPickReachesNewTabWebView() {
        ProxyActivity activity = openSettings();
        tapRow(activity, R.string.setting_user_agent);
        // Item 2 of the user agent list is the iPhone entry, as the assertions below check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();

        assertEquals("iPhone", text(activity, R.id.userAgent));
        // A tab created after the pick must already carry the stored user agent in its WebView.
        Tab tab = new Tab(new Browser(activity, null));
        assertTrue(tab.getWebview().getSettings().getUserAgentString().contains("iPhone OS"));
    }

    @Test
    public void liveTimeoutIsStoredInMillisAndNonNumberRefused() {
        ProxyActivity activity = openSettings();
        tapRow(activity, R.string.setting_live_timeout);
        // The typed value is in seconds: "30" is shown as 30 and stored as 30 * 1000 = 30000 ms.
        typeAndConfirm("30");
        assertEquals("30", text(activity, R.id.liveTimeout));
        assertEquals(30000L, KeyValueUtil.getLong("Live_Timeout_Millis", 0));
        assertEquals(30000L, ListHelper.get().liveConfig().timeoutMillis);

        tapRow(activity, R.string.setting_live_timeout);
        // Text that is not a number is refused with a toast, and the stored timeout stays at
        // 30000.
        typeAndConfirm("half a minute");
        assertEquals("error value", ShadowToast.getTextOfLatestToast());
        assertEquals(30000L, ListHelper.get().liveConfig().timeoutMillis);
    }

    @Test
    public void threadCountIsProOnlyHere() {
        ProxyActivity activity = openSettings();
        tapRow(activity, R.string.setting_thread_count);
        // Without the pro build, the row opens the promo page instead of the picker, and the
        // thread count keeps its default of 3.
        openPage(activity, PromoActivity.class);
        assertEquals(3, AppManager.getInstance().getConfig().downloadThreads);
    }

    @Test
    @Config(application = ProApp.class)
    public void threadCountReachesTheDownloaders() {
        ProxyActivity activity = openSettings();
        tapRow(activity, R.string.setting_thread_count);
        // Options run from 1 to 10 and the stored count is index + 1, so item 4 gives 5 threads.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        idle();

        assertEquals("5", text(activity, R.id.threadCount));
        assertEquals(5, AppManager.getInstance().getConfig().downloadThreads);
    }

    @Test
    public void languagePickIsStoredAndShown() {
        ProxyActivity activity = openSettings();
        assertEquals("English", text(activity, R.id.language));
        tapRow(activity, R.string.setting_language);
        ProxyActivity languages = openPage(activity, LanguageActivity.class);
        JListView list = languages.findViewById(R.id.list);
        // Position 7 in the language list is Japanese; clicking it stores "ja" and closes the
        // page.
        list.getAdapter().getView(7, null, list).performClick();

        assertEquals("ja", Setting.getLanguage().lan);
        assertTrue(languages.isFinishing());
        // Pausing and resuming makes the settings screen show the newly stored language.
        settings.pause().resume();
        assertEquals("日本語", text(activity, R.id.language));
    }

    @Test
    public void siteListOpensTheSiteSwitch() {
        // Looking up two hosts leaves two stored site entries, which the list then counts.
        SiteSetting.getSiteSetting("example.com");
        SiteSetting.getSiteSetting("example.org");
        ProxyActivity activity = openSettings();
        tapRow(activity, R.string.setting_site_setting);
        ProxyActivity sites = openPage(activity, SiteSettingActivity.class);
        JListView list = sites.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).performClick();
        // A single site opens in SiteSettingActivity too, this time for the clicked host.
        ProxyActivity site = openPage(sites, SiteSettingActivity.class);
        assertEquals("example.com", text(site, R.id.siteText));
        ((SwitchCompat) site.findViewById(R.id.blockOpenTabSwitch)).setChecked(true);
        assertTrue(SiteSetting.canBlockOpenTab("example.com"));

        // The remove button drops the row from the list and from the stored entries.
        list.getAdapter().getView(1, null, list).findViewById(R.id.remove).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, SiteSetting.getList().size());
    }

    @Test
    public void clearDataEmptiesHistory() {
        History.addHistory("Example", "https://example.com/");
        ProxyActivity activity = openSettings();
        tapRow(activity, R.string.setting_clear_data);
        ProxyActivity clear = openPage(activity, ClearDataActivity.class);
        find(clear.getWindow().getDecorView(), clear.getString(R.string.clear_data_button)).performClick();

        assertEquals(0, History.getHistory(10, null).size());
        assertEquals("clean finish", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        // The expected version is read from the manifest file, relative to the directory the tests
        // run in.
        Matcher version = Pattern.compile("android:versionName=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        assertTrue(version.find());
        ProxyActivity activity = openSettings();
        tapRow(activity, R.string.setting_about);
        ProxyActivity about = openPage(activity, AboutActivity.class);
        assertEquals("Version " + version.group(1), text(about, R.id.versionText));
    }
}
