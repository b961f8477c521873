package app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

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

    public static void runOnUi(Activity activity, Runnable action) {
        runOnUiThread(activity, action);
    }

    /**
     * Posts action to the main thread to run after the current work.
     */
    public static void runAsync(Activity activity, Runnable action) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAlive(activity)) {
                action.run();
            }
        });
    }
}
