/*
 * Thin wrapper over one shared Volley RequestQueue. requestString sends a request and returns the
 * UTF-8 body as a string, and postJson sends a JSON body and returns the reply JSON as a string,
 * so HttpCallback always receives text. Both clear the queue's cache before adding the request.
 * requestString also follows 301 and 302 redirects by issuing a new request to the Location
 * header. A non-null headers map replaces Volley's default headers.
 */
package app.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class HttpClient {
    /**
     * Created lazily by getQueue and then reused for the life of the process.
     */
    private static RequestQueue requestQueue;

    public static void get(Context context, String url, final Map<String, String> headers, final HttpCallback callback) {
        requestString(context, Request.Method.GET, url, headers, callback);
    }

    /**
     * synchronized so that concurrent first calls create only one queue.
     */
    private static synchronized RequestQueue getQueue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    private static void deliverJson(HttpCallback callback, JSONObject response) {
        callback.onSuccess(response.toString());
    }

    private static void deliverError(HttpCallback callback, VolleyError error) {
        callback.onError(error);
    }

    private static void deliverString(HttpCallback callback, String response) {
        callback.onSuccess(response);
    }

    private static void handleError(Context context, int method, Map<String, String> headers, HttpCallback callback, VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            int statusCode = response.statusCode;
            // Only a 301 or 302 with a non-blank Location is retried, as a string request with the
            // same method and headers but no body; other errors, and every postJson error, go
            // straight to onError.
            if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newLocation = response.headers.get("Location");
                if (StringUtils.isNotBlank(newLocation)) {
                    HttpClient.requestString(context, method, newLocation, headers, callback);
                    return;
                }
            }
        }
        callback.onError(error);
    }

    public static void postJson(Context context, int method, String url, JSONObject params, final Map<String, String> headers, final HttpCallback callback) {
        Response.Listener<JSONObject> listener = response -> deliverJson(callback, response);
        Response.ErrorListener errorListener = error -> deliverError(callback, error);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, params, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A supplied map is returned as it is, replacing Volley's defaults instead of
                // adding to them.
                if (headers != null) return headers;
                return super.getHeaders();
            }
        };
        // Clearing the cache before each add keeps Volley from answering from stored responses; it
        // clears the entries for every URL, not only this one.
        getQueue(context).getCache().clear();
        getQueue(context).add(jsonRequest);
    }

    public static void requestString(Context context, int method, String url, final Map<String, String> headers, final HttpCallback callback) {
        Response.Listener<String> listener = response -> deliverString(callback, response);
        Response.ErrorListener errorListener = error -> handleError(context, method, headers, callback, error);
        StringRequest stringRequest = new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (headers != null) return headers;
                return super.getHeaders();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is always decoded as UTF-8, whatever charset the Content-Type header
                // names.
                String utf8String = new String(response.data, StandardCharsets.UTF_8);
                return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        getQueue(context).getCache().clear();
        getQueue(context).add(stringRequest);
    }

    /**
     * The default onError only prints the stack trace; subclasses must implement onSuccess.
     */
    public static abstract class HttpCallback {
        public abstract void onSuccess(String response);

        public void onError(VolleyError error) {
            error.printStackTrace();
        }
    }
}
