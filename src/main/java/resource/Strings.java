package resource;

import app.R;

/**
 * Texts of the settings screen. Each constant is the R.string of the same name.
 */
public final class Strings {

    public static final int exportBookmarks = R.string.exportBookmarks;
    public static final int importBookmarks = R.string.importBookmarks;
    public static final int liveTimeoutTip = R.string.liveTimeoutTip;
    public static final int threadTip = R.string.threadTip;
}
