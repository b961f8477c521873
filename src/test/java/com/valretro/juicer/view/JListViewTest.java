/*
 * These tests check how JListView binds a row from a JSON item: each key fills the view tagged
 * with the same name in the row layout. They also check that the adapter keeps the caller's
 * object, so edits show on rebind, and that clicks on the row and on its remove control reach the
 * listener with the item and its position.
 */
package com.valretro.juicer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.resource.ResLayout;
import app.resource.ResDefault;

@RunWith(RobolectricTestRunner.class)
public class JListViewTest {

    @Test
    public void rowsBindByTagAndReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JListView list = new JListView(activity, null);
        activity.setContentView(list);
        List<String> calls = new ArrayList<>();
        // The listener records each callback in order, so the final assertion checks both which
        // callbacks fired and their sequence.
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject data, int position) {
                calls.add("list:" + data.getString("title") + ":" + position);
            }

            @Override
            public void onItemRemove(View view, JSONObject data, int position) {
                calls.add("remove:" + data.getString("title"));
            }
        });

        JSONObject tab = new JSONObject();
        tab.put("title", "Tab A");
        tab.put("icon", ResDefault.default_favicon);
        tab.put("isCurrent", false);
        list.addItem(tab, ResLayout.item_tab, true);
        // item_tab: ImageView "icon", TextView "title", ImageView "isCurrent", control "remove".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tab A", ((TextView) row.findViewWithTag("title")).getText().toString());
        assertNotNull(((ImageView) row.findViewWithTag("icon")).getDrawable());
        // A false isCurrent hides the view tagged "isCurrent".
        assertEquals(View.GONE, row.findViewWithTag("isCurrent").getVisibility());

        // The adapter keeps the caller's object, so changing it and rebinding shows the change.
        assertSame(tab, list.getAdapter().getItems().get(0).data);
        tab.put("isCurrent", true);
        // With the title key gone, rebinding the same row sets the title to empty text rather than
        // keeping the old value.
        tab.remove("title");
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewWithTag("isCurrent").getVisibility());
        assertEquals("", ((TextView) row.findViewWithTag("title")).getText().toString());
        tab.remove("icon");
        row = list.getAdapter().getView(0, row, list);
        // A missing icon key hides the icon view instead of leaving the old drawable in place.
        assertEquals(View.GONE, row.findViewWithTag("icon").getVisibility());

        // The title is put back so that both click callbacks report "Tab A".
        tab.put("title", "Tab A");
        row.performClick();
        row.findViewWithTag("remove").performClick();
        // The row click reports position 0, and the remove control calls onItemRemove, not
        // onListClick.
        assertEquals("[list:Tab A:0, remove:Tab A]", calls.toString());
    }
}
