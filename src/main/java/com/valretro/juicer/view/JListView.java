package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;

/**
 * A list whose rows are JSONObjects, each shown with its own row layout (see JAdapter for the
 * binding).
 */
public class JListView extends ListView {

    /**
     * One row: its data (the very object passed to addItem) and its layout.
     */
    public static class Item {
        public JSONObject data;
        public int layout;

        Item(JSONObject data, int layout) {
            this.data = data;
            this.layout = layout;
        }
    }

    /**
     * Row callbacks, all no-ops by default. A row tap calls onItemClick, whose default calls
     * onListClick; a clickable child calls onChildClick; the row's remove control calls
     * onItemRemove.
     */
    public abstract static class ListClickListener {
        public void onItemClick(View view, JSONObject data, int position) {
            onListClick(view, data, position);
        }

        public void onListClick(View view, JSONObject data, int position) {
        }

        public void onChildClick(View view, JSONObject data, int position) {
        }

        public void onItemRemove(View view, JSONObject data, int position) {
        }
    }

    public abstract static class OnListClickListener extends ListClickListener {
    }

    private ListClickListener listener;
    private final JAdapter adapter = new JAdapter(new JAdapter.RowClicks() {
        @Override
        public void onRowClick(View row, JSONObject data, int position) {
            if (listener != null) {
                listener.onItemClick(row, data, position);
            }
        }

        @Override
        public void onChildClick(View child, JSONObject data, int position) {
            if (listener != null) {
                listener.onChildClick(child, data, position);
            }
        }

        @Override
        public void onRemoveClick(View child, JSONObject data, int position) {
            if (listener != null) {
                listener.onItemRemove(child, data, position);
            }
        }
    });

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    @Override
    public JAdapter getAdapter() {
        return adapter;
    }

    public void setOnListClickListener(ListClickListener listener) {
        this.listener = listener;
    }

    public void addItem(JSONObject data, int layoutRes, boolean notify) {
        adapter.add(data, layoutRes);
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds every element (a JSONObject) with one layout.
     */
    public void addItems(List<?> list, int layoutRes, boolean notify) {
        for (Object element : list) {
            adapter.add((JSONObject) element, layoutRes);
        }
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }
}
