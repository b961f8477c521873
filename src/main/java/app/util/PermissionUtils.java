/*
 * Checks and requests runtime permissions through BaseActivity, choosing the permission by SDK
 * level: below Android 13 (API 33, TIRAMISU) storage means READ_EXTERNAL_STORAGE, and from 13 on
 * it means READ_MEDIA_VIDEO.
 */
package app.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import base.BaseActivity;

import java.util.function.Consumer;

public class PermissionUtils {
    public static boolean hasStoragePermission(BaseActivity activity) {
        int deviceVersion = DeviceUtils.getSdkVersion();
        if (deviceVersion < Build.VERSION_CODES.TIRAMISU) {
            // Only a grant of the one permission that fits this SDK level counts; from Android 13
            // on, a READ_EXTERNAL_STORAGE grant is not checked.
            return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestLocationPermission(BaseActivity activity, Consumer<Boolean> callback) {
        // Coarse and fine location are asked for in one call; the Boolean passed to the callback
        // comes from BaseActivity.requestPermissions.
        activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,}, callback);
    }

    public static void requestStoragePermission(BaseActivity activity, Consumer<Boolean> callback) {
        int deviceVersion = DeviceUtils.getSdkVersion();
        if (deviceVersion < Build.VERSION_CODES.TIRAMISU) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, callback);
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, callback);
        }
    }

    public static void requestNotificationPermission(BaseActivity activity, Consumer<Boolean> resultCallback) {
        int deviceVersion = DeviceUtils.getSdkVersion();
        // Below Android 13 notifications need no runtime grant, so the callback gets true at once
        // and no prompt is shown.
        if (deviceVersion < Build.VERSION_CODES.TIRAMISU) {
            resultCallback.accept(true);
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    resultCallback);
        }
    }
}
