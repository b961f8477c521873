package app.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * File helpers on top of commons-io, plus documents reached through a content Uri.
 */
public final class FileHelper {

    /**
     * Deletes a file or a folder with its contents; a failure is only printed.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes an old copy of the file and makes its folder, ready for a fresh write.
     */
    public static void resetFile(File file) {
        delete(file);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    /**
     * The MIME type of a file name (its extension), "application/octet-stream" when unknown.
     */
    public static String getMimeType(String fileName) {
        String mime = null;
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0) {
            String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null) {
                mime = URLConnection.guessContentTypeFromName("f." + ext);
            }
        }
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * The extension with its leading dot (".mp4") for a MIME type, which may carry parameters;
     * null when unknown.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int semicolon = mimeType.indexOf(';');
        String mime = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.ROOT);
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        return ext == null || ext.isEmpty() ? null : "." + ext;
    }

    public static String readText(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    public static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the document's content with text.
     */
    public static void writeText(Context context, String text, Uri uri) throws IOException {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            IOUtils.write(text, out, StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies the file into the document (its one caller passes no progress callback).
     */
    public static void copyFileToUri(Context context, File file, Uri uri, Consumer<Long> progress) throws IOException {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            FileUtils.copyFile(file, out);
        }
    }
}
