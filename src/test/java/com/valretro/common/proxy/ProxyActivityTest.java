/*
 * Robolectric tests check that page classes opened through their static launch or start calls run
 * inside ProxyActivity. Each launch call leaves a started-activity Intent on the application, and
 * launched() turns that Intent into a fully set-up ProxyActivity. The tests then inspect the
 * host's content view, click a layout button and feed activity results back through the host. Each
 * launch call is followed by exactly one launched() call, which consumes the Intent that the
 * launch left.
 */
package com.valretro.common.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.download.ui.ConvertModeActivity;
import app.resource.ResId;
import app.ui.AboutActivity;
import app.ui.ClearDataActivity;
import app.ui.PromoActivity;
import app.util.DocumentPicker;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    /**
     * Builds the host from the Intent the last launch call started.
     */
    private static ProxyActivity launched() {
        // Takes the oldest started-activity Intent not yet consumed from the shadow application,
        // so every launched() call must follow its own launch call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the page has set its layout before the tests look it up.
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    private static View content(Activity activity) {
        // The first child of android.R.id.content is the root of whatever layout the host set as
        // its content; null would mean nothing was attached.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pagesOpenFromTheirLaunchCallWithTheirLayout() {
        Context context = RuntimeEnvironment.getApplication();
        PromoActivity.launch(context);
        assertNotNull(content(launched()));
        ClearDataActivity.launch(context);
        assertNotNull(content(launched()));
        // This page opens through start with an int argument instead of launch; only the presence
        // of a content view is checked for it.
        ConvertModeActivity.start(context, 1);
        assertNotNull(content(launched()));
        AboutActivity.launch(context);
        // For the about page the check goes beyond a non-null content view: the app-name TextView
        // must carry the expected text, so the page's own layout was bound inside the host.
        assertEquals("Video Download", ((TextView) launched().findViewById(ResId.appNameText)).getText().toString());
    }

    /**
     * Depth-first search in child order that returns the first Button found, or null when the tree
     * holds none; the click test assumes one exists.
     */
    private static View findButton(View view) {
        if (view instanceof Button) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void layoutOnClickReachesThePageMethod() {
        PromoActivity.launch(RuntimeEnvironment.getApplication());
        ProxyActivity activity = launched();
        // activity_promo's only button names goToPlay, a method of the page, not of the host.
        findButton(content(activity)).performClick();

        // The page's click handler starts an activity from the host, so the host's shadow records
        // the Intent, and its data URI shows that goToPlay ran.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.valretro.velvino.pro"), started.getData());
    }

    @Test
    public void launchForResultDeliversOkAndSkipsParsingOnCancel() {
        PromoActivity.launch(RuntimeEnvironment.getApplication());
        ProxyActivity host = launched();
        Uri[] picked = new Uri[1];

        // The callback writes into a one-element array because a lambda cannot assign to a local
        // variable.
        DocumentPicker.createDocument(host, "text/html", "a.html", uri -> picked[0] = uri);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        // receiveResult routes the result to the host's onActivityResult for the matching request
        // Intent, which must pass it on to the picker's callback.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals(Uri.parse("content://docs/1"), picked[0]);

        // Cleared so that the cancel case can show the callback left it untouched.
        picked[0] = null;
        DocumentPicker.createDocument(host, "text/html", "a.html", uri -> picked[0] = uri);
        request = shadowOf(host).getNextStartedActivityForResult();
        // A cancelled picker returns no data; parseResult (which reads it) must not run.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }
}
