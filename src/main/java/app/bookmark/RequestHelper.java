/*
 * Sends app API requests through ApiClient, always as POST. When LicenseVerifier reports a
 * signature, the license signature fields are first added to the JSON body. Loading the class
 * installs a ResponseHandler through ResponseHandler.setInstance, and that handler shows a toast
 * for each error kind.
 */
package app.bookmark;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.android.volley.Request;

import license.LicenseVerifier;
import app.network.ApiClient;
import app.network.RequestParams;
import app.network.ResponseCallback;
import app.network.ResponseHandler;

import java.util.HashMap;

public class RequestHelper {
    static {
        // Network errors and server errors show fixed texts. Failures, bad parameters and
        // unauthorized answers show the message that came with the response.
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onError(Context context, Throwable error) {
                error.printStackTrace();
                Toast.makeText(context, "request failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Context context, RequestParams requestParams, ResponseCallback responseCallback, JSONObject ret, int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onServerError(Context context, RequestParams requestParams, ResponseCallback responseCallback, JSONObject ret, int code, String message) {
                Toast.makeText(context, "system exception", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBadParam(Context context, RequestParams requestParams, ResponseCallback responseCallback, JSONObject ret, int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUnauthorized(Context context, RequestParams requestParams, ResponseCallback responseCallback, JSONObject ret, int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };
        // Registered in the static initializer, so it is in place the first time RequestHelper is
        // used, before any of its requests go out.
        ResponseHandler.setInstance(handler);
    }
    public static void send(Activity activity, String path, JSONObject params, RequestParams requestParams, ResponseCallback callback) {
        // Every request from this class goes out as a POST.
        sendWithMethod(activity, Request.Method.POST, path, params, requestParams, callback);
    }

    /**
     * Builds default RequestParams with showLoading set, then takes the same path as send.
     */
    public static void sendWithLoading(Activity activity, String path, JSONObject params, ResponseCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.showLoading = true;

        send(activity, path, params, requestParams, callback);
    }

    private static void sendWithMethod(Activity activity, int method, String path, JSONObject params, RequestParams requestParams, ResponseCallback callback){
        // A null body is replaced with an empty object so that the signature fields can still be
        // added.
        if(params == null) {
            params = new JSONObject();
        }
        // When the check is false, the request goes out without the two signature fields.
        if (LicenseVerifier.isSigned()) {
            params.put("googleSignature", LicenseVerifier.getSignature());
            params.put("googleSignedData", LicenseVerifier.getSignedData());
        }
        HashMap<String, String> headers = new HashMap<>();

        // A new ApiClient is created for each request, with an empty header map.
        ApiClient apiClient = new ApiClient();
        apiClient.request(activity, method, path, params, headers, requestParams, callback);
    }
}
