/*
 * Opens three Storage Access Framework pickers: create a document, choose a directory tree, or
 * open one document. Each hands BaseActivity.launchForResult an ActivityResultCallback that builds
 * the Intent, turns the returned Intent into its data Uri and passes that Uri on. The create and
 * tree pickers call back only on success. The open picker also reports cancellation, and reads the
 * chosen file's display name and size before calling back.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import base.ActivityResultCallback;
import base.BaseActivity;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class DocumentPicker {

    public static void createDocument(
            BaseActivity activity,
            String mimeType,
            String fileName,
            Consumer<Uri> callback
    ) {
        activity.launchForResult(new ActivityResultCallback<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The MIME type is set only when one is given.
                if (StringUtils.isNotEmpty(mimeType)) {
                    intent.setType(mimeType);
                }
                // EXTRA_TITLE is the suggested name shown in the save screen; the user may change
                // it.
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                return intent;
            }

            @Override
            public void onResult(boolean result, Uri data) {
                // A cancelled or failed pick calls nothing, so the caller gets no notice.
                if (result) {
                    callback.accept(data);
                }
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }
        });
    }

    public static void openDocumentTree(
            BaseActivity activity,
            Consumer<Uri> callback
    ) {
        activity.launchForResult(new ActivityResultCallback<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Asks for read and write access to the chosen tree to be granted along with the
                // returned Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return intent;
            }

            @Override
            public void onResult(boolean result, Uri data) {
                if (result) {
                    callback.accept(data);
                }
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }
        });
    }

    /**
     * Each entry of extensions is a file extension such as "pdf", not a MIME type.
     */
    public static void openDocuments(
            BaseActivity activity,
            String[] extensions,
            FileCallback callback
    ) {
        activity.launchForResult(new ActivityResultCallback<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // Single selection only, so one Uri comes back through getData.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setType("*/*");
                if (extensions != null && extensions.length > 0) {
                    String[] mimes = new String[extensions.length];
                    for (int i = 0; i < extensions.length; i++) {
                        mimes[i] = FileHelper.getMimeType("*." + extensions[i]);
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
                }
                return intent;
            }

            @Override
            public void onResult(boolean result, Uri data) {
                if (result) {
                    // The columns are asked for in this order, so index 0 holds the display name
                    // and index 1 the size.
                    String[] nameAndSize = ContentUtils.getFileInfo(activity, data, new String[]{
                            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                    });
                    if (nameAndSize != null) {
                        // If the lookup returns null or the wrong number of values, neither
                        // onFilePicked nor onCancel is called.
                        if (nameAndSize.length == 2) {
                            String fileName = nameAndSize[0];
                            String sizeStr = nameAndSize[1];
                            // A missing name becomes "", and a missing or unparsable size stays 0,
                            // so the callback never gets null for these.
                            if (fileName == null) {
                                fileName = "";
                            }
                            long size = 0;
                            if (sizeStr != null) {
                                try {
                                    size = Long.valueOf(sizeStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.onFilePicked(data, fileName, size);
                        }
                    }
                } else {
                    // Any result that is not a success counts as a cancel here, unlike the other
                    // two pickers.
                    callback.onCancel();
                }
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }
        });
    }

    public interface FileCallback {

        void onFilePicked(Uri uri, String fileName, long size);

        void onCancel();

    }

}
