/*
 * Serves rows for JListView and JGridView, which add items through add() and call
 * notifyDataSetChanged themselves. getItemViewType gives each distinct layout resource its own
 * type, so a recycled view always has the layout of the row it is reused for. Each inflated view
 * gets one Row that walks the hierarchy once to find the views to bind and the clickable ones. The
 * click listeners read Row.position when clicked, so a recycled view reports the row it currently
 * shows.
 */
package com.valretro.juicer.view;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import app.R;

/**
 * Rows of JListView and JGridView: each row is its item's layout, bound from the item's
 * JSONObject (kept as the same instance). A view binds to JSON key K when android:tag="K":
 * text for strings and numbers, VISIBLE/GONE for booleans (checked state on checkable views),
 * image for an Integer resource or a Bitmap; a missing key empties a
 * TextView and hides other views. A TextView with its own text in the layout (a badge) is hidden
 * instead of emptied, and a view given a value is shown again.
 */
public class JAdapter extends BaseAdapter {

    /**
     * Receives the clicks of a row, of its clickable children and of its remove control.
     */
    interface RowClicks {
        void onRowClick(View row, JSONObject data, int position);

        void onChildClick(View child, JSONObject data, int position);

        void onRemoveClick(View child, JSONObject data, int position);
    }

    /**
     * Android requires every view type to be below getViewTypeCount, so at most this many distinct
     * layouts can appear in one adapter.
     */
    private static final int MAX_VIEW_TYPES = 16;

    private final List<JListView.Item> items = new ArrayList<>();
    /**
     * A layout's index here is its view type; entries are never removed, not even by clear(), so a
     * layout keeps its type for the adapter's lifetime.
     */
    private final List<Integer> layouts = new ArrayList<>();
    private final RowClicks clicks;

    /**
     * Only get, size and remove are overridden; set and add throw UnsupportedOperationException
     * from AbstractList. Removing through this view does not notify the list, so the caller must
     * call notifyDataSetChanged.
     */
    private final List<JSONObject> data = new AbstractList<JSONObject>() {
        @Override
        public JSONObject get(int index) {
            return items.get(index).data;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public JSONObject remove(int index) {
            return items.remove(index).data;
        }
    };

    JAdapter(RowClicks clicks) {
        this.clicks = clicks;
    }

    public List<JListView.Item> getItems() {
        return items;
    }

    /**
     * The items' JSONObjects as a live list: removing from it removes the row.
     */
    public List<JSONObject> getData() {
        return data;
    }

    /**
     * Pass notify false when items are added right after, to refresh only once.
     */
    public void clear(boolean notify) {
        items.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    void add(JSONObject itemData, int layoutRes) {
        items.add(new JListView.Item(itemData, layoutRes));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).data;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a row is removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        Integer layout = items.get(position).layout;
        // Types follow first appearance, e.g. layouts A then B get types 0 and 1, and a later C
        // gets 2; indexOf compares the boxed Integers with equals.
        int type = layouts.indexOf(layout);
        if (type < 0) {
            layouts.add(layout);
            type = layouts.size() - 1;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JListView.Item item = items.get(position);
        View rowView = convertView;
        Row row;
        if (rowView == null) {
            // Inflated against parent for its layout params but not attached; the list attaches
            // the view.
            rowView = LayoutInflater.from(parent.getContext()).inflate(item.layout, parent, false);
            row = new Row(rowView);
            // Stored under a keyed tag because the plain tag of any view, the root included, is
            // used as the binding key.
            rowView.setTag(R.id.juicer_row, row);
        } else {
            // The list passes back only views of the same view type, so this one has the same
            // layout and already carries a Row.
            row = (Row) rowView.getTag(R.id.juicer_row);
        }
        // Set before bind and on every reuse, because the click lambdas read it at click time.
        row.position = position;
        row.bind(item.data);
        return rowView;
    }

    private final class Row {
        int position;
        final List<View> boundViews = new ArrayList<>();
        /**
         * TextViews that had text when inflated; checked here, before bind replaces their text.
         */
        final List<View> badges = new ArrayList<>();

        Row(View root) {
            collect(root, true);
            // The root gets the row listener; collect skips the root so it is not overwritten.
            root.setOnClickListener(v -> clicks.onRowClick(v, items.get(position).data, position));
        }

        private void collect(View view, boolean isRoot) {
            Object tag = view.getTag();
            // A remove control is found by tag "remove" or by an id whose resource name is
            // "remove", and it is never bound even if its tag is a string.
            boolean remove = "remove".equals(tag) || isRemoveId(view);
            if (tag instanceof String && !remove) {
                boundViews.add(view);
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    badges.add(view);
                }
            }
            // Views become click sources only if the layout made them clickable or they are the
            // remove control.
            if (!isRoot && (remove || view.isClickable())) {
                view.setOnClickListener(v -> {
                    if (remove) {
                        clicks.onRemoveClick(v, items.get(position).data, position);
                    } else {
                        clicks.onChildClick(v, items.get(position).data, position);
                    }
                });
            }
            // An AdapterView's children belong to its own adapter, so the walk does not descend
            // into it.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), false);
                }
            }
        }

        private boolean isRemoveId(View view) {
            return view.getId() != View.NO_ID && "remove".equals(view.getResources().getResourceEntryName(view.getId()));
        }

        void bind(JSONObject data) {
            for (View view : boundViews) {
                // Only views with a String tag were collected, so this cast holds.
                String key = (String) view.getTag();
                Object value = data.get(key);
                // Booleans are tested first, then null, then images and text, e.g. {"done": true}
                // checks a CheckBox tagged "done", while a value of another type on a view that is
                // neither an ImageView nor a TextView leaves it unchanged.
                if (value instanceof Boolean) {
                    boolean on = (Boolean) value;
                    if (view instanceof Checkable) {
                        ((Checkable) view).setChecked(on);
                    } else {
                        // A Checkable keeps its current visibility when given a Boolean; only
                        // other views are shown or hidden.
                        view.setVisibility(on ? View.VISIBLE : View.GONE);
                    }
                } else if (value == null) {
                    if (view instanceof TextView && !badges.contains(view)) {
                        ((TextView) view).setText("");
                    } else {
                        view.setVisibility(View.GONE);
                    }
                } else if (view instanceof ImageView && value instanceof Bitmap) {
                    ((ImageView) view).setImageBitmap((Bitmap) value);
                    view.setVisibility(View.VISIBLE);
                } else if (view instanceof ImageView && value instanceof Integer) {
                    ((ImageView) view).setImageResource((Integer) value);
                    view.setVisibility(View.VISIBLE);
                } else if (view instanceof TextView) {
                    ((TextView) view).setText(String.valueOf(value));
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
