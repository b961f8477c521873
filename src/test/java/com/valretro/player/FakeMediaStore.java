/*
 * A test provider answers MediaStore queries from an in-memory SQLite table shaped like
 * MediaStore.Video. install registers it under the MediaStore authority and returns the instance
 * so tests can add videos. query passes the caller's selection and sort to SQL, or looks up one
 * row by id. openFile copies a row's blob to a temporary file and opens that file read-only.
 */
package com.valretro.player;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Stands in for the device's MediaStore (Robolectric has none): videos in an SQLite table with the
 * MediaStore.Video columns, so the app's own selection and sort run as SQL; a row's bytes are its
 * file content.
 */
public class FakeMediaStore extends ContentProvider {

    static FakeMediaStore install() {
        // Registering under MediaStore.AUTHORITY sends the app's resolver calls on MediaStore uris
        // here.
        return Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY).get();
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each installed provider starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table video (_id integer primary key, _display_name text, duration integer, _size integer,"
                + " date_modified integer, width integer, height integer, mime_type text, resolution text,"
                + " bucket_display_name text, bytes blob)");
        return true;
    }

    /** Adds a video; dateSeconds orders the list (newest first). Returns its content uri. */
    Uri add(String name, String bucket, long dateSeconds, byte[] bytes) {
        // Duration (65000 ms), size 1280x720 and mime type are fixed; only name, bucket, date and
        // content vary, and _size comes from the content length.
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("duration", 65000);
        values.put("_size", bytes.length);
        values.put("date_modified", dateSeconds);
        values.put("width", 1280);
        values.put("height", 720);
        values.put("mime_type", "video/mp4");
        values.put("resolution", "1280x720");
        values.put("bucket_display_name", bucket);
        values.put("bytes", bytes);
        // The inserted row id becomes the uri's last segment, e.g. the first add gives
        // .../video/media/1, which query and openFile read back as _id.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A uri ending in "media" is the whole collection; any other last segment is taken as a
        // row id and the caller's selection and sort are ignored.
        if (!uri.getPathSegments().get(uri.getPathSegments().size() - 1).equals("media")) {
            return db.query("video", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The stored bytes are written to a fresh temp file, and that file is opened read-only
        // whatever mode is asked.
        try (Cursor cursor = db.query("video", new String[]{"bytes"}, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            // An unknown id gives FileNotFoundException, the same exception used for IO failures
            // below.
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = File.createTempFile("video", ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cursor.getBlob(0));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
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
