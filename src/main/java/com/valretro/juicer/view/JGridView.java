/*
 * Shows a JSONArray or single JSONObjects as grid cells through a JAdapter set in the constructor;
 * only whole-cell taps reach the OnGridClickListener.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * A grid whose cells are JSONObjects bound onto a cell layout (see JAdapter).
 */
public class JGridView extends GridView {

    public interface OnGridClickListener {
        void onGridClick(View view, JSONObject item, int position);
    }

    private OnGridClickListener listener;
    /**
     * Child and remove clicks are ignored here; only whole-cell taps reach the listener, and only
     * if one is set.
     */
    private final JAdapter adapter = new JAdapter(new JAdapter.RowClicks() {
        @Override
        public void onRowClick(View row, JSONObject data, int position) {
            if (listener != null) {
                listener.onGridClick(row, data, position);
            }
        }

        @Override
        public void onChildClick(View child, JSONObject data, int position) {
        }

        @Override
        public void onRemoveClick(View child, JSONObject data, int position) {
        }
    });

    public JGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set at construction, so getAdapter() is never null and items can be added at once.
        setAdapter(adapter);
    }

    /**
     * Returns the JAdapter type so callers reach getItems() and getData() without a cast.
     */
    @Override
    public JAdapter getAdapter() {
        return adapter;
    }

    public void setOnGridClickListener(OnGridClickListener listener) {
        this.listener = listener;
    }

    public void addItem(JSONObject data, int layoutRes, boolean notify) {
        adapter.add(data, layoutRes);
        // Passing false lets many adds share one later notifyDataSetChanged.
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the cells with the objects of data (none when data is null).
     */
    public void setData(JSONArray data, int layoutRes, boolean notify) {
        // Clears without notifying because the single notify below covers the whole replacement.
        adapter.clear(false);
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                adapter.add(data.getJSONObject(i), layoutRes);
            }
        }
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }
}
