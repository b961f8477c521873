package core;

import app.R;

/**
 * View ids of the player and subtitle layouts; each constant has the name of its R.id entry.
 */
public final class IdRes {
    public static final int offsetText = R.id.offsetText;
    public static final int minusButton = R.id.minusButton;
    public static final int plusButton = R.id.plusButton;
    public static final int cancelButton = R.id.cancelButton;
    public static final int confirmButton = R.id.confirmButton;
    public static final int listView = R.id.listView;
    public static final int keywordInput = R.id.keywordInput;
    public static final int playerView = R.id.playerView;
    public static final int videoTitle = R.id.videoTitle;
    public static final int subtitleButton = R.id.subtitleButton;
    public static final int shiftButton = R.id.shiftButton;
}
