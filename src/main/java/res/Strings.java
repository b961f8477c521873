/*
 * Each constant copies the R.string id of the same name, so these menu labels can be passed
 * wherever a string resource id is taken, such as Context.getString.
 */
package res;

import app.R;

/**
 * Labels of the task row's menu.
 */
public final class Strings {
    public static final int play = R.string.play;
    public static final int copy_url = R.string.copy_url;
    public static final int share_url = R.string.share_url;
    public static final int delete_task = R.string.delete_task;
    public static final int delete_task_with_file = R.string.delete_task_with_file;
    public static final int convert_mode = R.string.convert_mode;
    public static final int view_log = R.string.view_log;
    public static final int change_location = R.string.change_location;
    public static final int open_url = R.string.open_url;
}
