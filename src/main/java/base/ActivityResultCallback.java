package base;

import android.content.Context;
import android.content.Intent;

/**
 * One launch-for-result: the Intent to start, how to read a positive answer, and what to do with
 * it. parseResult runs only for RESULT_OK with data; any other answer reaches onResult as
 * (false, null).
 */
public abstract class ActivityResultCallback<T> {

    public abstract Intent createIntent(Context context);

    public abstract T parseResult(int resultCode, Intent data);

    public void onResult(boolean ok, T data) {
    }
}
