package app.base;

import android.view.View;

import base.BaseActivity;

/**
 * Base of the main screen, which hosts the pager's fragments.
 */
public class MainBaseActivity extends BaseActivity {

    public <T extends View> T findView(int id, Class<T> type) {
        return type.cast(findViewById(id));
    }
}
