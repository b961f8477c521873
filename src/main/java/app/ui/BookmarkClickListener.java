/*
 * Handles clicks on bookmark rows. Tapping a row returns its "url" to the caller with RESULT_OK
 * and finishes the screen. The row's more button opens a menu to rename, edit the url or delete.
 * Each edit is keyed by the row's "id" and followed by activity.loadBookmarks(), so the list is
 * redrawn from storage.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.resource.ResId;
import app.util.DialogUtils;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.Bookmark;

class BookmarkClickListener extends JListView.OnListClickListener {

    /**
     * Serves both as the host for dialogs and results (through getActivity) and as the target of
     * loadBookmarks after each change.
     */
    final BookmarkActivity activity;

    BookmarkClickListener(BookmarkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, JSONObject tag, int position) {
        Intent intent = new Intent();
        // The key "url" matches both the row object built by loadBookmarks and the extra parsed by
        // pickBookmarkUrl.
        intent.putExtra("url", tag.getString("url"));
        activity.getActivity().setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void onChildClick(View view, JSONObject tag, int position) {
        // Only the more button opens a menu; clicks on other child views are ignored.
        if (view.getId() == ResId.moreButton) {
            DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(activity.getActivity(), view);
            menu.addItem("Rename", new Runnable()  {
                @Override
                public void run() {
                    renameBookmark(tag);
                }
            });
            menu.addItem("Edit Url", new Runnable() {
                @Override
                public void run() {
                    editBookmarkUrl(tag);
                }
            });
            menu.addItem("Delete", new Runnable() {
                @Override
                public void run() {
                    confirmDelete(tag);
                }
            });
            menu.show();
        }
    }

    private void renameBookmark(JSONObject object) {
        String title = object.getString("title");
        // The dialog is pre-filled with the current title. Storage changes only when the dialog
        // returns ok.
        DialogUtils.inputText(activity.getActivity(), "input new title", title, new DialogUtils.InputDialogCallback() {
            @Override
            public void onResult(boolean ok, String text) {
                if (ok) {
                    Bookmark.updateTitle(object.getLongValue("id"), text);
                    activity.loadBookmarks();
                }
            }
        });
    }

    private void editBookmarkUrl(JSONObject object) {
        String url = object.getString("url");
        DialogUtils.inputText(activity.getActivity(), "input url", url, new DialogUtils.InputDialogCallback() {
            @Override
            public void onResult(boolean ok, String text) {
                if (ok) {
                    // Updates by the stored id, then reloads so the row shows the new url.
                    Bookmark.updateUrl(object.getLongValue("id"), text);
                    activity.loadBookmarks();
                }
            }
        });
    }

    private void confirmDelete(JSONObject object) {
        DialogUtils.confirm(activity.getActivity(), "Delete this bookmark?", ok -> onDeleteConfirmed(object, ok));
    }

    /**
     * Deletes only on a true answer; the reload drops the row from the list.
     */
    private void onDeleteConfirmed(JSONObject object, Boolean ok) {
        if (ok) {
            Bookmark.deleteBookmark(object.getLongValue("id"));
            activity.loadBookmarks();
        }
    }

}
