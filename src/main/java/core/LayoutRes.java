package core;

import app.R;

/**
 * Layouts of the player and subtitle screens; each constant has the name of its R.layout entry.
 */
public final class LayoutRes {
    public static final int activityPlayer = R.layout.activityPlayer;
    public static final int activitySubtitleDownload = R.layout.activitySubtitleDownload;
    public static final int activitySubtitleSearch = R.layout.activitySubtitleSearch;
    public static final int dialogSubtitleShift = R.layout.dialogSubtitleShift;
    public static final int itemLanguage = R.layout.itemLanguage;
    public static final int itemSubtitle = R.layout.itemSubtitle;
}
