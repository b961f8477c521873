package guard;

import android.app.Activity;

import base.BaseApplication;

/**
 * Runs pro-only row actions only in the pro version.
 */
public final class ActionGuard {

    public static void runGuarded(Activity activity, Runnable action) {
        BaseApplication.runIfPro(activity, action);
    }
}
