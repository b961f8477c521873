package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Uri parsing and content provider look-ups.
 */
public final class ContentUtils {

    public static Uri parseUri(String uri) {
        return Uri.parse(uri);
    }

    /**
     * A file path ("/...") as a file Uri, anything else parsed as a Uri.
     */
    public static Uri toUri(String pathOrUri) {
        return pathOrUri.startsWith("/") ? Uri.fromFile(new File(pathOrUri)) : Uri.parse(pathOrUri);
    }

    /**
     * The first row's values of columns, in that order (null for a missing column); null when
     * the query fails or finds no row.
     */
    public static String[] getFileInfo(Context context, Uri uri, String[] columns) {
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = cursor.getColumnIndex(columns[i]);
                values[i] = index < 0 ? null : cursor.getString(index);
            }
            return values;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
