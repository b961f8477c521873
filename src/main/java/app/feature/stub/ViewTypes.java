/*
 * Each constant holds the R.layout id of the same name, so the download screens' layouts can be
 * reached from this class. The values are plain ints fixed at class load, and no state or call
 * order is involved.
 */
package app.feature.stub;

import app.R;

/**
 * Layouts of the download screens and their rows.
 */
public final class ViewTypes {
	public static final int newDownloadLayout = R.layout.newDownloadLayout;
	public static final int convertModeLayout = R.layout.convertModeLayout;
	public static final int logViewLayout = R.layout.logViewLayout;
	public static final int taskDetailLayout = R.layout.taskDetailLayout;
	public static final int fileItemLayout = R.layout.fileItemLayout;
	/**
	 * Each screen layout is paired with an item_ layout under the same suffix (hls, dash,
	 * youtube).
	 */
	public static final int activity_hls_resolution = R.layout.activity_hls_resolution;
	public static final int item_hls_resolution = R.layout.item_hls_resolution;
	public static final int activity_dash_resolution = R.layout.activity_dash_resolution;
	public static final int item_dash_resolution = R.layout.item_dash_resolution;
	public static final int activity_youtube_resolution = R.layout.activity_youtube_resolution;
	public static final int item_youtube_resolution = R.layout.item_youtube_resolution;
	/**
	 * task_list likewise pairs with task_list_item.
	 */
	public static final int task_list = R.layout.task_list;
	public static final int task_list_item = R.layout.task_list_item;
}
