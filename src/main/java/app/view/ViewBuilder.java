package app.view;

import android.content.Context;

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
}
