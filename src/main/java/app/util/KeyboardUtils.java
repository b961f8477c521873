/*
 * Shows and hides the soft keyboard. hideKeyboard reports at once through onResult whether a hide
 * was started. It calls onClosed right away when nothing was hidden, or else only after the input
 * method reports back and a further 300 ms wait has passed.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void hideKeyboard(final Activity activity, KeyboardCallback callback) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The 300 ms sleep runs through DialogTask with its dialog turned off, and
                // onClosed fires from its onResult, so onClosed comes at least 300 ms after the
                // input method replies.
                DialogTask.TaskConfig config = new DialogTask.TaskConfig();
                config.showDialog = false;
                DialogTask.execute(activity, config, new DialogTask.TaskCallback() {
                    @Override
                    public Object doInBackground(DialogTask.TaskRunner runner) {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Object result) {
                        if (callback != null) {
                            callback.onClosed();
                        }
                    }
                });
            }
        };
        // The decor view's token targets the whole window, so this works whichever view has focus;
        // when a callback is given, onResult always runs before onClosed.
        boolean closing = manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0, resultReceiver);
        if (!closing) {
            if (callback != null) {
                callback.onResult(false);
                callback.onClosed();
            }
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        // Focus is requested first so the view is the one that receives the input.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, 0);
    }

    public static abstract class KeyboardCallback {
        public abstract void onClosed();

        public void onResult(boolean success) {
        }
    }
}
