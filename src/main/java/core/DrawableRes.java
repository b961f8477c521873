package core;

import app.R;

/**
 * Notification icons of the player; each constant has the name of its R.drawable entry.
 */
public final class DrawableRes {
    public static final int notificationIcon = R.drawable.notificationIcon;
    public static final int previous = R.drawable.previous;
    public static final int pause = R.drawable.pause;
    public static final int play = R.drawable.play;
    public static final int next = R.drawable.next;
    public static final int close = R.drawable.close;
}
