package app.view;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.layout.LayoutBuilder;

/**
 * LayoutBuilder for a fragment's layout: setFragment sends the layout's onClick names to the
 * fragment.
 */
public class ViewBuilder extends LayoutBuilder {

    public ViewBuilder(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    public ViewBuilder setFragment(Fragment fragment) {
        bind(fragment);
        return this;
    }

    /**
     * The inflated layout, for the fragment's onCreateView to return.
     */
    public View build() {
        return getView();
    }

    public View getView(int id) {
        return findView(id);
    }

    public <T> T findView(int id, Class<T> type) {
        return find(id, type);
    }
}
