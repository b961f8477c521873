package app.util;

import android.app.Activity;

/**
 * Runs work on the main thread for an activity; nothing runs once the activity is gone.
 */
public final class ThreadUtil {

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isDestroyed();
    }

    public static void runOnUiThread(Activity activity, Runnable action) {
        if (isAlive(activity)) {
            activity.runOnUiThread(() -> {
                if (isAlive(activity)) {
                    action.run();
                }
            });
        }
    }

}
