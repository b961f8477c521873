package app.resource;

import app.R;

/**
 * Menu and label texts. Each constant is the R.string of the same name.
 */
public final class ResString {

    public static final int AVAILABLE_STORAGE = R.string.AVAILABLE_STORAGE;
    public static final int DELETE_ALL = R.string.DELETE_ALL;
    public static final int DELETE_ALL_WITH_FILES = R.string.DELETE_ALL_WITH_FILES;
    public static final int bookmark = R.string.bookmark;
    public static final int feedback = R.string.feedback;
    public static final int help = R.string.help;
    public static final int history = R.string.history;
    public static final int rate = R.string.rate;
    public static final int share = R.string.share;
}
