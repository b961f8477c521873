/*
 * Writes long text to logcat in pieces of at most 2048 characters; for example 5000 characters log
 * as 2048, 2048 and 904, and empty text logs one empty line.
 */
package app.util;

import android.util.Log;

public class LogUtils {
    public static void logError(String tag, String text) {
        String subContent = text;
        while (subContent.length() > 2048) {
            Log.e(tag, subContent.substring(0, 2048));
            subContent = subContent.substring(2048);
        }
        Log.e(tag, subContent);
    }

    public static void logDebug(String tag, String text) {
        String subContent = text;
        while (subContent.length() > 2048) {
            Log.d(tag, subContent.substring(0, 2048));
            subContent = subContent.substring(2048);
        }
        Log.d(tag, subContent);
    }
}
