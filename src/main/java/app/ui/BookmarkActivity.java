/*
 * Bookmark manager screen. loadBookmarks turns each stored Bookmark into a JSONObject row with id,
 * url, title and icon. The overflow menu offers Chrome-compatible import and export through
 * BookmarkHtml, and a confirmed delete-all. Row clicks go to BookmarkClickListener, which calls
 * the package-private loadBookmarks after each edit. pickBookmarkUrl lets another activity open
 * this screen and receive the url the listener returns.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.bookmark.BaseProxyActivity;
import app.bookmark.BookmarkHtml;
import app.resource.ResLayout;
import app.resource.ResDefault;
import app.resource.ResId;
import app.util.DialogUtils;
import app.util.ImageUtils;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.Bookmark;

import base.ActivityResultCallback;
import base.BaseActivity;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class BookmarkActivity extends BaseProxyActivity {

    private JListView bookmarkList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(ResLayout.bookmark);

        bookmarkList = (JListView) findView(ResId.list);
        bookmarkList.setEmptyView(findView(ResId.emptyView));
        bookmarkList.setOnListClickListener(new BookmarkClickListener(this));

        loadBookmarks();
    }

    /**
     * Rebuilds the list from storage on every call, so any change made elsewhere shows up after a
     * reload. Rows are added one by one, then notifyDataSetChanged is called once at the end.
     */
    void loadBookmarks() {
        bookmarkList.getAdapter().clear(false);
        for (Bookmark bookmark : Bookmark.getBookmarkList()) {
            JSONObject object = new JSONObject();
            object.put("id", bookmark.getId());
            object.put("url", bookmark.url);
            object.put("title", bookmark.title);
            // The default icon is set first and replaced only when a stored icon is non-empty and
            // decodes. A decode failure puts the default back, so every row has an icon.
            object.put("icon", ResDefault.defaultIcon);
            if (!StringUtils.isEmpty(bookmark.icon)) {
                try {
                    object.put("icon", ImageUtils.decodeIcon(bookmark.icon));
                } catch (Exception ignore) {
                    object.put("icon", ResDefault.defaultIcon);
                }
            }
            bookmarkList.addItem(object, ResLayout.bookmarkItem, false);
        }

        bookmarkList.getAdapter().notifyDataSetChanged();
    }

    public void more(View v) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), v);
        menu.addItem("Import (compatible with chrome)", new Runnable() {
            @Override
            public void run() {
                importBookmarks();
            }
        });
        menu.addItem("Export (compatible with chrome)", new Runnable() {
            @Override
            public void run() {
                exportBookmarks();
            }
        });
        menu.addItem("Delete All", new Runnable() {
            @Override
            public void run() {
                confirmClearAll();
            }
        });
        menu.show();
    }

    private void exportBookmarks() {
        BookmarkHtml.exportBookmarks(getActivity());
    }

    private void importBookmarks() {
        // The Runnable reloads the list so imported bookmarks appear.
        BookmarkHtml.importBookmarks(getActivity(), new Runnable() {
            @Override
            public void run() {
                loadBookmarks();
            }
        });
    }

    private void confirmClearAll() {
        // onClearConfirmed acts only on a true answer; cancelling leaves storage untouched.
        DialogUtils.confirm(getActivity(), "Clear all bookmarks?", ok -> onClearConfirmed(ok));
    }

    private void onClearConfirmed(Boolean ok) {
        if (ok) {
            Bookmark.clear();
            loadBookmarks();
        }
    }

    /**
     * callback runs only when the result is ok. The url is read from the "url" extra that
     * BookmarkClickListener puts on a row tap.
     */
    public static void pickBookmarkUrl(BaseActivity activity, Consumer<String> callback) {
        activity.launchForResult(new ActivityResultCallback<String>() {
            @Override
            public Intent createIntent(Context context) {
                return ActivityLauncher.createIntent(context, BookmarkActivity.class);
            }

            @Override
            public void onResult(boolean ok, String result) {
                if (ok) {
                    callback.accept(result);
                }
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }
        });
    }
}
