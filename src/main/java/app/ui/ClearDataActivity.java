/*
 * Clears browser data chosen with five checkboxes. cleanData reads them into ClearDataOptions and
 * passes them to the static clearData, which needs only a Context. clearData creates a temporary
 * WebView to call the per-instance clear methods, uses singletons for cookies and web storage, and
 * destroys the WebView at the end.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import app.bookmark.BaseProxyActivity;
import app.resource.ResLayout;
import app.resource.ResId;
import app.util.FileHelper;

import com.valretro.common.proxy.ActivityLauncher;
import com.velvino.entity.History;

import java.io.File;

public final class ClearDataActivity extends BaseProxyActivity {

    public static void launch(Context context) {
        context.startActivity(ActivityLauncher.createIntent(context, ClearDataActivity.class));
    }

    /**
     * Every flag starts false, so a field left unset clears nothing.
     */
    public static class ClearDataOptions {
        public boolean clearHistory;
        public boolean clearCookies;
        public boolean clearFormData;
        public boolean clearStorage;
        public boolean clearCache;
    }

    public static void clearData(Context context, ClearDataOptions options) {
        // A throwaway WebView, needed only because clearHistory, clearFormData and clearCache are
        // instance methods; destroyed at the end.
        WebView webView = new WebView(context);
        if (options.clearHistory) {
            // History.clear wipes the app's stored history, the same store HistoryActivity shows.
            // webView.clearHistory only affects this temporary WebView's back/forward list.
            History.clear();
            webView.clearHistory();
        }
        if (options.clearCookies) {
            // With a null callback, removal runs asynchronously, so it may finish after the "clean
            // finish" toast.
            CookieManager.getInstance().removeAllCookies(null);
        }
        if (options.clearFormData) {
            webView.clearFormData();
        }
        if (options.clearStorage) {
            WebStorage.getInstance().deleteAllData();
        }
        if (options.clearCache) {
            // Passing true also removes disk cache files, not only the memory cache.
            webView.clearCache(true);
            // service worker caches are not removed by clearCache
            try {
                // A failed delete is printed and does not stop the rest of the clearing.
                File webViewDir = context.getDir("webview", Context.MODE_PRIVATE);
                FileHelper.delete(new File(webViewDir.getAbsolutePath() + "/Default/Service Worker/ScriptCache"));
                FileHelper.delete(new File(webViewDir.getAbsolutePath() + "/Default/Service Worker/CacheStorage"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whichever options were chosen, releasing the temporary WebView.
        webView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(ResLayout.clearData);
    }

    public void cleanData(View v) {
        ClearDataOptions options = new ClearDataOptions();
        options.clearHistory = findView(ResId.historyCheckBox, CheckBox.class).isChecked();
        options.clearCookies = findView(ResId.cookiesCheckBox, CheckBox.class).isChecked();
        options.clearFormData = findView(ResId.formDataCheckBox, CheckBox.class).isChecked();
        options.clearStorage = findView(ResId.storageCheckBox, CheckBox.class).isChecked();
        options.clearCache = findView(ResId.cacheCheckBox, CheckBox.class).isChecked();

        clearData(getContext(), options);
        // The toast is shown as soon as clearData returns.
        Toast.makeText(getContext(), "clean finish", Toast.LENGTH_SHORT).show();
    }
}
