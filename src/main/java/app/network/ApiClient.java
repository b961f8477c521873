/*
 * Sends a JSON API request through HttpClient and routes the reply. request fills in defaults, can
 * key a file cache on the URL and parameters and send a cacheId for it, stamps and signs the
 * parameters, and shows a loading dialog. It then issues a GET or DELETE with a query string, or a
 * POST or PUT with a JSON body. The reply callback closes the dialog and stops if the activity is
 * gone. It sends codes 200 and 304 to handleCache and all other codes to handleCode, which defers
 * to the global ResponseHandler.
 */
package app.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.R;

import app.util.HttpClient;
import app.util.LogUtils;
import app.util.CommonUtils;
import app.util.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class ApiClient {
    private static final String LOG_TAG = "ApiClient";
    /**
     * Holds the dialog of the latest request that showed one; a later request on the same instance
     * overwrites it, so each callback dismisses whatever dialog the field holds when it runs.
     */
    private Dialog loadingDialog;

    /**
     * param and params must be non-null, since both are read before any check, and method must be
     * a Volley Request.Method value from GET to DELETE (0 to 3). param is changed in place:
     * timestamp and sign are always added, and cacheId is added when a cache file exists.
     */
    public void request(Activity activity, int method, String url, JSONObject param, Map<String, String> header, RequestParams params, ResponseCallback callback) {
        // 加载进度文字
        if (params.loadingMessage == null) {
            params.loadingMessage = activity.getString(R.string.loading);
        }
        // 启用本地缓存
        if (params.cacheEnabled) {
            // The cache key is the MD5 of the URL plus a copy of the parameters without the two
            // Google fields, so values in those fields do not change which cache file is used; it
            // is computed before timestamp, sign and cacheId are added.
            JSONObject cloneObj = JSON.parseObject(param.toJSONString());
            cloneObj.remove("googleSignature");
            cloneObj.remove("googleSignedData");
            String cacheKey = CommonUtils.md5(url + cloneObj.toJSONString());
            String cacheDir = activity.getCacheDir().getAbsolutePath();
            if (!cacheDir.endsWith("/")) cacheDir += "/";
            params.cachePath = cacheDir + cacheKey;
            File file = new File(params.cachePath);
            if (file.exists() && file.isFile()) {
                try {
                    String cacheData = FileUtils.readFileToString(file, "utf-8");
                    // When a cached body exists, its MD5 is sent as cacheId; handleCache takes a
                    // reply code of 304 to mean that file is still current and reads it back.
                    param.put("cacheId", CommonUtils.md5(cacheData));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // 弱引用避免关闭页面内存泄露
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        // The timestamp goes into param before signing, so it is covered by the signature and is
        // also sent with the request.
        param.put("timestamp", System.currentTimeMillis());
        JSONObject signObj = JSON.parseObject(param.toJSONString());
        // The key is only put into the copy used for signing, so it is part of the digest but not
        // of the sent parameters.
        signObj.put("key", "YOUR_SIGN_KEY");
        String signStr = signObj.toJSONString();
        signStr = signStr.replace("\n", "");
        signStr = signStr.replace(" ", "");
        signStr = signStr.replace("\"", "");
        // Sorting the characters makes the digest independent of key order; for example the string
        // {a:b} sorts to :ab{} by char code. Spaces, newlines and quotes are stripped first,
        // including those inside values.
        char[] signChar = signStr.toCharArray();
        Arrays.sort(signChar);
        param.put("sign", CommonUtils.md5(new String(signChar)));
        JSONObject logObj = new JSONObject();
        logObj.put("url", url);
        // Indexes by Volley's constants GET=0, POST=1, PUT=2 and DELETE=3; the result is used only
        // for this log entry.
        logObj.put("method", (new String[]{"GET", "POST", "PUT", "DELETE"})[method]);
        logObj.put("param", param);
        logObj.put("header", header);
        Log.d(LOG_TAG, "发起请求:\n" + logObj.toJSONString(JSONWriter.Feature.PrettyFormat));
        // 加载进度对话框
        if (params.showLoading) {
            // The cancel listener is empty, so nothing here stops the HTTP request when the dialog
            // is cancelled.
            loadingDialog = DialogUtils.createProgressDialog(activity, params.loadingMessage, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            DialogUtils.show(loadingDialog);
        }
        // 请求实现
        HttpClient.HttpCallback httpCallback = new HttpClient.HttpCallback() {

            @Override
            public void onError(VolleyError error) {
                // 关闭进度对话框
                if (params.showLoading && loadingDialog != null) {
                    DialogUtils.dismiss(loadingDialog);
                }
                Activity activity = activityRef.get();
                if (activity == null || activity.isDestroyed()) return;
                // Error reporting goes to the ResponseHandler when the callback is null or its
                // shouldShowError returns true; the callback's onSuccess is never called on a
                // network error.
                if (callback == null || callback.shouldShowError()) {
                    ResponseHandler.getInstance().onError(activity, error);
                }
            }

            @Override
            public void onSuccess(String response) {
                // 关闭进度对话框
                if (params.showLoading && loadingDialog != null) {
                    DialogUtils.dismiss(loadingDialog);
                }
                Activity activity = activityRef.get();
                if (activity == null || activity.isDestroyed()) return;
                // The body must be a JSON object; getIntValue turns a missing code into 0, which
                // then falls to handleCode's default branch.
                JSONObject jsonObject = JSON.parseObject(response);
                LogUtils.logDebug(LOG_TAG, "请求成功响应:\n" + jsonObject.toJSONString(JSONWriter.Feature.PrettyFormat));
                int code = jsonObject.getIntValue("code");
                if (code == 200 || code == 304) {
                    handleCache(activity, params, jsonObject, callback);
                } else {
                    handleCode(activity, params, jsonObject, callback);
                }
            }
        };
        // GET and DELETE carry parameters in the URL, with values URL-encoded but keys not; for
        // example {a:1,b:x} gives url?a=1&b=x after each pair is appended with a trailing & and
        // the last character is cut off.
        if (method == Request.Method.GET || method == Request.Method.DELETE) {
            String requestUrl = backendUrl(url);
            if (!param.isEmpty()) {
                requestUrl += "?";
                for (String key : param.keySet()) {
                    String val = param.getString(key);
                    requestUrl += key + "=" + CommonUtils.urlEncode(val) + "&";
                }
                requestUrl = requestUrl.substring(0, requestUrl.length() - 1);
            }
            HttpClient.requestString(activity, method, requestUrl, header, httpCallback);
        }
        if (method == Request.Method.POST || method == Request.Method.PUT) {
            org.json.JSONObject jsonObject;
            try {
                // Volley's JsonObjectRequest takes an org.json object, so the fastjson object is
                // converted through its JSON text.
                jsonObject = new org.json.JSONObject(param.toJSONString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            HttpClient.postJson(activity, method, backendUrl(url), jsonObject, header, httpCallback);
        }
    }

    /**
     * Setting "backend.url" (a system property, e.g. http://127.0.0.1:8080, where stubs.backend.BackendServer
     * answers): when set, it takes the place of the scheme and host of the request URL; unset, the URL
     * written in the code is used as it is.
     */
    private static String backendUrl(String url) {
        String base = System.getProperty("backend.url");
        if (StringUtils.isEmpty(base)) {
            return url;
        }
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(StringUtils.removeEnd(base, "/")));
    }

    /**
     * 处理缓存
     */
    private final void handleCache(Context context, RequestParams params, JSONObject jsonObject, ResponseCallback callback) {
        int code = jsonObject.getIntValue("code");
        JSONObject data = jsonObject.getJSONObject("data");
        // On 200 the new data overwrites the cache file before the callback sees it, so the next
        // request with the same key sends its MD5 as cacheId.
        if (code == 200) {
            try {
                if (params.cacheEnabled && StringUtils.isNotEmpty(params.cachePath)) {
                    FileUtils.writeStringToFile(new File(params.cachePath), data.toJSONString(), "utf-8");
                }
                if (callback != null) callback.onSuccess(data, code);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if (code == 304) {
            // On 304 the stored body is read back and delivered as code 200, so callers never see
            // 304; the file must be readable, since a read failure is rethrown unchecked.
            try {
                String cacheString = FileUtils.readFileToString(new File(params.cachePath), "utf-8");
                if (callback != null) {
                    JSONObject jsonData = JSON.parseObject(cacheString);
                    Log.d(LOG_TAG, "返回本地缓存: " + jsonData.toJSONString(JSONWriter.Feature.PrettyFormat));
                    callback.onSuccess(jsonData, 200);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 处理状态码
     */
    private final void handleCode(Context context, RequestParams params, JSONObject jsonObject, ResponseCallback callback) {
        int code = jsonObject.getIntValue("code");
        String message = jsonObject.getString("msg");
        JSONObject data = jsonObject.getJSONObject("data");
        // 检查状态码
        switch (code) {
            case 400:
                ResponseHandler.getInstance().onBadParam(context, params, callback, data, code, message);
                break;
            case 401:
                ResponseHandler.getInstance().onUnauthorized(context, params, callback, data, code, message);
                break;
            case 500:
                ResponseHandler.getInstance().onServerError(context, params, callback, data, code, message);
                break;
            default:
                if (params.handleLocally) {
                    if (callback != null) {
                        callback.onSuccess(data, code);
                    }
                } else {
                    ResponseHandler.getInstance().onFailure(context, params, callback, data, code, message);
                }
        }
    }
}
