package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Icons stored as text: "data:image/png;base64,..." (the form Chrome bookmark files use).
 */
public final class ImageUtils {

    private static final String PNG_PREFIX = "data:image/png;base64,";

    /**
     * The bitmap as a PNG data URL; null for a null bitmap.
     */
    public static String toDataUrl(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return PNG_PREFIX + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes a data URL or plain base64 image.
     *
     * @throws IllegalArgumentException when it is not a decodable image
     */
    public static Bitmap decodeIcon(String icon) {
        String base64 = icon;
        if (icon.startsWith("data:")) {
            base64 = icon.substring(icon.indexOf(',') + 1);
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        return bitmap;
    }
}
