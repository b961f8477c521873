/*
 * Copies resource ids from app.R into static final ints with matching names, grouped by screen.
 * The other files pass these to findView, findViewById and setContentLayout-style lookups instead
 * of using R directly. A renamed resource therefore has to be renamed here as well.
 */
package app.feature.stub;

import app.R;

/**
 * View ids of the download screens and the task row, and the icons of the resolution rows.
 */
public final class ViewIds {
	/**
	 * These four constants are drawable ids, not view ids.
	 */
	public static final int
			ic_pro_banner_bg = R.drawable.ic_pro_banner_bg,
			ic_pro_banner_icon = R.drawable.ic_pro_banner_icon,
			ic_pro_banner_close = R.drawable.ic_pro_banner_close,
			banner_text = R.drawable.banner_text;

	/**
	 * Form fields of NewDownloadActivity. headersInput and headersPreview are also looked up by
	 * ProFeatureStub.showProBanner.
	 */
	public static final int urlInput = R.id.urlInput;
	public static final int filenameInput = R.id.filenameInput;
	public static final int headersInput = R.id.headersInput;
	public static final int headersPreview = R.id.headersPreview;
	public static final int sizeText = R.id.sizeText;
	public static final int locationText = R.id.locationText;
	public static final int taskTypeText = R.id.taskTypeText;
	public static final int parallelSwitch = R.id.parallelSwitch;
	public static final int localM3u8Row = R.id.localM3u8Row;
	public static final int parallelRow = R.id.parallelRow;
	public static final int parallelHint = R.id.parallelHint;

	public static final int subtitle_count_text = R.id.subtitle_count_text;
	public static final int select_subtitle_button = R.id.select_subtitle_button;
	public static final int video_list = R.id.video_list;
	public static final int audio_list = R.id.audio_list;
	public static final int audio_empty_view = R.id.audio_empty_view;
	public static final int video_panel = R.id.video_panel;
	public static final int audio_only_switch = R.id.audio_only_switch;
	public static final int boost_audio_switch = R.id.boost_audio_switch;

	/**
	 * TaskDetailActivity looks up the first four of these, and LogViewActivity looks up logText.
	 */
	public static final int taskDirText = R.id.taskDirText;
	public static final int typeText = R.id.typeText;
	public static final int fileListView = R.id.fileListView;
	public static final int audioCodecText = R.id.audioCodecText;
	public static final int logText = R.id.logText;

	public static final int open = R.id.open;
	public static final int start = R.id.start;
	public static final int resolution = R.id.resolution;
	public static final int pause = R.id.pause;
	public static final int finish = R.id.finish;
	public static final int more = R.id.more;
	public static final int live_auto_end = R.id.live_auto_end;
}
