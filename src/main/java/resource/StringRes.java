package resource;

import app.R;

/**
 * Texts of the link long-press menu. Each constant is the R.string of the same name.
 */
public final class StringRes {

    public static final int copy_link = R.string.copy_link;
    public static final int open_in_background = R.string.open_in_background;
    public static final int open_in_new_tab = R.string.open_in_new_tab;
}
