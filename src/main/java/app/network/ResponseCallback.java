/*
 * Receives successful reply data; if shouldShowError returns false, network errors are not
 * reported.
 */
package app.network;

import com.alibaba.fastjson2.JSONObject;

public abstract class ResponseCallback {
    public abstract void onSuccess(JSONObject data, int code);

    public boolean shouldShowError() {
        return true;
    }
}
