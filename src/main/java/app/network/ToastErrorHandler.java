/*
 * Default ResponseHandler that reports each problem as a short Toast: a fixed text for network
 * errors and for codes 400, 401 and 500, and the server's msg for other failure codes; it never
 * calls the callback.
 */
package app.network;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

public class ToastErrorHandler extends ResponseHandler {
    @Override
    public void onError(Context context, Throwable throwable) {
        // The stack trace is printed because the Toast shows only a generic retry message and
        // hides the cause.
        throwable.printStackTrace();
        Toast.makeText(context, "请求失败稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message) {
        // This is the only method here that shows text sent by the server.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onServerError(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message) {
        Toast.makeText(context, "系统异常请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBadParam(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message) {
        Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnauthorized(Context context, RequestParams params, ResponseCallback callback, JSONObject data, int code, String message) {
        Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
    }
}
