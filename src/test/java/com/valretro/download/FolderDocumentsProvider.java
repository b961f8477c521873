/*
 * A test-only document provider exposes one flat folder as a document tree, so app code that saves
 * through the system picker can run under Robolectric. install records the folder in a static
 * field and registers the provider under its authority, then returns the tree uri a pick would
 * give. Document ids are either ROOT, meaning the folder itself, or a bare file name inside it;
 * file() and addRow() convert between the two. query lists the folder or describes one document,
 * call creates an empty file, and openFile opens it by id.
 */
package com.valretro.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * A document tree over one flat folder, the kind of folder the system picker hands "Save to".
 * A plain provider answering the document calls, since Robolectric's resolver queries a provider
 * in the form DocumentsProvider refuses.
 */
public class FolderDocumentsProvider extends ContentProvider {
    private static final String AUTHORITY = "test.documents";
    private static final String ROOT = "root";
    /**
     * Static so every instance reads the folder that install set; install must run before any
     * query, call or openFile.
     */
    private static File folder;

    /** Registers the provider over dir and returns the tree uri a pick of it gives. */
    static Uri install(File dir) {
        // Set before the provider is created so that its methods see the new folder from their
        // first call.
        folder = dir;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    private static File file(Uri uri) {
        // Maps an id back to a file, e.g. id "a.srt" gives folder/a.srt, while ROOT gives the
        // folder itself; this is the reverse of the id that addRow writes.
        String id = DocumentsContract.getDocumentId(uri);
        return ROOT.equals(id) ? folder : new File(folder, id);
    }

    private static void addRow(MatrixCursor cursor, File file) {
        // The folder reports ROOT as its id and other files their name, so ids round-trip through
        // file(); directories advertise create and files advertise write.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.equals(folder) ? ROOT : file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // A uri whose last segment is "children" lists every file directly in the folder; this
        // relies on folder being an existing directory.
        if ("children".equals(uri.getLastPathSegment())) {
            for (File child : folder.listFiles()) addRow(cursor, child);
        } else if (file(uri).exists()) {
            addRow(cursor, file(uri));
        }
        return cursor;
    }

    /** DocumentsContract.createDocument: an empty file under the asked name. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every call is handled as a document create, whatever method is named; the new file's
        // name comes from the display-name extra.
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            // If the file already exists, createNewFile leaves it as it is and the uri below is
            // still returned.
            new File(folder, name).createNewFile();
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        // The new document's id is its bare name under the caller's tree uri, so file() resolves
        // it to folder/name.
        out.putParcelable(DocumentsContract.EXTRA_URI,
                DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable(DocumentsContract.EXTRA_URI), name));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string is parsed as given, e.g. "w" or "rwt", so the app writes straight into
        // the real file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
