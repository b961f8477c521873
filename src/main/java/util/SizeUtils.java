package util;

import app.util.CommonUtils;

public final class SizeUtils {

    /**
     * A byte count for display, e.g. "1.5MB".
     */
    public static String format(long bytes) {
        return CommonUtils.formatFileSize(bytes);
    }
}
