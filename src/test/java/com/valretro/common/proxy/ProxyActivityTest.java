package com.valretro.common.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

    private static ProxyActivity open(Class<?> page) {
        Context context = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(ProxyActivity.class, ActivityLauncher.createIntent(context, page)).setup().get();
    }

    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pagesOpenFromTheirLaunchIntentWithTheirLayout() {
        for (Class<?> page : new Class<?>[]{PromoActivity.class, ClearDataActivity.class, ConvertModeActivity.class}) {
            ProxyActivity activity = open(page);
            assertFalse(page.getName(), activity.isFinishing());
            assertTrue(page.getName(), content(activity) != null);
        }
        ProxyActivity about = open(AboutActivity.class);
        assertEquals("Video Download", ((TextView) about.findViewById(ResId.appNameText)).getText().toString());
    }

    @Test
    public void unknownPageClosesTheHost() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyActivity.class)
                .putExtra(ActivityLauncher.EXTRA_PAGE, "no.such.Page");
        assertTrue(Robolectric.buildActivity(ProxyActivity.class, intent).setup().get().isFinishing());
    }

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
        ProxyActivity activity = open(PromoActivity.class);
        // activity_promo's only button names goToPlay, a method of the page, not of the host.
        findButton(content(activity)).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.valretro.velvino.pro"), started.getData());
    }

    @Test
    public void launchForResultDeliversOkAndSkipsParsingOnCancel() {
        ProxyActivity host = open(PromoActivity.class);
        Uri[] picked = new Uri[1];

        DocumentPicker.createDocument(host, "text/html", "a.html", uri -> picked[0] = uri);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals(Uri.parse("content://docs/1"), picked[0]);

        picked[0] = null;
        DocumentPicker.createDocument(host, "text/html", "a.html", uri -> picked[0] = uri);
        request = shadowOf(host).getNextStartedActivityForResult();
        // A cancelled picker returns no data; parseResult (which reads it) must not run.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }
}
