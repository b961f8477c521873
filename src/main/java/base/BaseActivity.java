/*
 * Starts other screens for a result and asks for permissions, each time storing a callback under a
 * request code taken from one counter shared by both. When Android answers, the matching override
 * looks the code up, removes the entry and runs the callback once, while unknown codes go to the
 * superclass. Because both maps draw from the same counter, a code is never pending in both at
 * once.
 */
package base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.function.Consumer;

/**
 * Base of every activity of the app: starts other screens for a result through
 * ActivityResultCallback and asks for permissions with a callback.
 */
public class BaseActivity extends AppCompatActivity {

    // FragmentActivity accepts only the lower 16 bits of a request code.
    private static final int FIRST_REQUEST_CODE = 0x1000;
    /**
     * Codes run from 0x1000 to 0xFFFF and then wrap, so a code comes back only after 61440 further
     * requests.
     */
    private static final int LAST_REQUEST_CODE = 0xFFFF;

    /**
     * Pending result callbacks by request code; each entry is removed when its answer arrives.
     */
    private final SparseArray<ActivityResultCallback<?>> resultCallbacks = new SparseArray<>();
    private final SparseArray<Consumer<Boolean>> permissionCallbacks = new SparseArray<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    private int newRequestCode() {
        int code = nextRequestCode;
        // Example: when the counter is at 0xFFFF, that code is returned and the next one becomes
        // 0x1000 again.
        nextRequestCode = code >= LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : code + 1;
        return code;
    }

    public <T> void launchForResult(ActivityResultCallback<T> callback) {
        int requestCode = newRequestCode();
        // The callback is stored before the screen starts, so it is already in place whenever the
        // answer comes.
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(callback.createIntent(this), requestCode);
    }

    private static <T> void deliver(ActivityResultCallback<T> callback, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onResult(true, callback.parseResult(resultCode, data));
        } else {
            callback.onResult(false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback<?> callback = resultCallbacks.get(requestCode);
        if (callback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Removing the entry first ensures a callback runs at most once for its code.
        resultCallbacks.remove(requestCode);
        deliver(callback, resultCode, data);
    }

    /**
     * callback gets true only when every permission is granted; it runs at once when they already
     * are.
     */
    public void requestPermissions(String[] permissions, Consumer<Boolean> callback) {
        // An empty permissions array leaves granted true, so the callback gets true at once.
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            callback.accept(true);
            return;
        }
        int requestCode = newRequestCode();
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Consumer<Boolean> callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        permissionCallbacks.remove(requestCode);
        // An empty grantResults, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callback.accept(granted);
    }
}
