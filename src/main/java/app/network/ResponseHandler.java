/*
 * Holds one process-wide handler that ApiClient uses to report network errors and non-success
 * reply codes; it starts as a ToastErrorHandler and can be replaced at any time.
 */
package app.network;

import android.content.Context;

import com.alibaba.fastjson2.JSONObject;

public abstract class ResponseHandler {
    private static ResponseHandler instance = new ToastErrorHandler();

    public static ResponseHandler getInstance() {
        return instance;
    }

    public static void setInstance(ResponseHandler handler) {
        // A null handler is ignored, so getInstance never returns null.
        if (handler != null) {
            instance = handler;
        }
    }

    public abstract void onError(Context context, Throwable throwable);

    public abstract void onFailure(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message);

    public abstract void onServerError(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message);

    public abstract void onBadParam(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message);

    public abstract void onUnauthorized(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message);
}
