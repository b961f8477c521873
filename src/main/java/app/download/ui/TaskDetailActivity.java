/*
 * Lists the files in a task's working folder and merges them in the mode chosen in
 * ConvertModeActivity. The folder is derived from the task id under the app's external Downloads
 * directory, and tapping a listed file opens it. forceMerge picks a merge-data builder and a
 * merger by the task's plan type and shows a progress dialog. It handles the result on the UI
 * thread, and on failure it offers to open the log viewer for the same folder.
 */
package app.download.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.download.api.MergeResult;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.MpdDownloader;
import com.valretro.download.core.MpdLiveTask;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.juicer.view.JListView;

import app.feature.stub.ViewIds;
import app.feature.stub.ViewTypes;
import app.m3u8.M3U8Merger;
import app.mpd.MPDMerger;
import app.util.AppInfo;
import app.util.CommonUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.ThreadUtil;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

public final class TaskDetailActivity extends ActivityLauncher {

	private String taskDir;
	private long taskId;
	private String convertMode;
	private JListView fileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(ViewTypes.taskDetailLayout);

		taskId = getIntent().getLongExtra("taskId", 0);
		// The mode string set by ConvertModeActivity. audioCodec compares it against
		// "without-transcoding".
		convertMode = getIntent().getStringExtra("type");
		// Task 42, for example, gives the folder ".tasks/42/" under the external Downloads
		// directory. The trailing slash matters because LogViewActivity appends "log" directly.
		taskDir = AppInfo.getExternalDir(getContext(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/" + taskId + "/";

		findView(ViewIds.taskDirText, TextView.class).setText(taskDir);
		findView(ViewIds.typeText, TextView.class).setText(convertMode);
		fileList = findView(ViewIds.fileListView, JListView.class);
		fileList.setOnListClickListener(new JListView.OnListClickListener() {
			@Override
			public void onListClick(View view, JSONObject item, int index) {
				DeviceUtils.openFile(getContext(), item.getString("path"));
			}
		});
		loadFileList();
	}

	public static void start(Context context, long taskId, String type) {
		var intent = ActivityLauncher.createIntent(context, TaskDetailActivity.class);
		intent.putExtra("taskId", taskId);
		intent.putExtra("type", type);

		context.startActivity(intent);
	}

	/**
	 * Clears the list without notifying, adds one row for each regular file, and then notifies
	 * once. Subdirectories are skipped, and a missing or unlistable folder leaves the list empty.
	 */
	private void loadFileList() {
		var adapter = fileList.getAdapter();
		adapter.clear(false);

		var file = new File(taskDir);
		if (file.exists()) {
			var files = file.listFiles();
			if (files != null) {

				// sort by file name length
				Arrays.sort(files, (var f1, var f2)->{
					if (f1.getName().length() > f2.getName().length()) {
						return 1;

					} else if (f1.getName().length() < f2.getName().length()) {
						return -1;

					} else {
						return 0;
					}
				});

				for (var f : files) {
					if (f.isFile()) {
						var item = new JSONObject();
						// Numbers come from the adapter's current size, so the rows read "1. ",
						// "2. " and so on in sorted order, counting only files.
						item.put("index", fileList.getAdapter().getData().size() + 1 + ". ");
						item.put("title", f.getName());
						item.put("size", CommonUtils.formatFileSize(f.length()));
						item.put("path", f.getAbsolutePath());
						fileList.addItem(item, ViewTypes.fileItemLayout, false);
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The codec choice is refused for without-transcoding. Otherwise the picked option is written
	 * to the audio codec text, which forceMerge reads back as the codec.
	 */
	public void audioCodec(View view) {
		if (convertMode.equals("without-transcoding")) {
			Toast.makeText(getContext(), "not support", Toast.LENGTH_SHORT).show();

		} else {
			var options = new String[]{ "copy", "aac" };
			DialogUtils.showOptions(getActivity(),
					"Select Audio Codec", options,
					(var index)-> onAudioCodecSelected(options, index));
		}
	}

	private void onAudioCodecSelected(String[] options, Integer index) {
		findView(ViewIds.audioCodecText, TextView.class).setText(options[index]);
	}

	public void forceMerge(View view) {
		Dialog dialog = DialogUtils.createProgressDialog(getActivity(),
				"merging", false, null);
		DialogUtils.show(dialog);

		Plan plan = Plan.getPlan(taskId);
		String audioCodec = findView(ViewIds.audioCodecText, TextView.class).getText().toString();
		// andThen may be called off the UI thread, so it posts onMergeFinished back. On failure,
		// confirming the dialog opens LogViewActivity on taskDir.
		Consumer<MergeResult> andThen = new Consumer<MergeResult>() {
			@Override
			public void accept(MergeResult result) {
				ThreadUtil.runOnUiThread(getActivity(), ()->{
					onMergeFinished(dialog, result);
				});
			}

			private void onMergeFinished(Dialog dialog, MergeResult result) {
				DialogUtils.dismiss(dialog);
				if (result.success) {
					DialogUtils.alert(getActivity(), "Merge finish");
					
				} else {
					DialogUtils.confirm(getActivity(), 
							"Merge failed, go to see logs?", 
							(var go)-> openLogIfConfirmed(go));
				}
			}

			private void openLogIfConfirmed(Boolean go) {
				if (go) {
					LogViewActivity.start(getActivity(), taskDir);
				}
			}
		};

		try {
			// Only types 2, 3, 5 and 6 start a merge. The dialog is dismissed from andThen, from
			// the catch below, or at once for the other types.
			switch (plan.type) {
				case 2: { // m3u8
					// Each branch builds the merge data from the task id and folder, attaches the
					// plan, and passes the mode and audio codec to the merger.
					M3U8MergeData data = M3u8Downloader.buildMergeData(taskId, taskDir);
					data.plan = plan;
					M3U8Merger.merge(getContext(), data, convertMode, audioCodec, andThen);
					break;
				}

				case 3: { // m3u8 live
					M3U8MergeData data = M3U8LiveTask.buildMergeData(taskId, taskDir);
					data.plan = plan;
					M3U8Merger.merge(getContext(), data, convertMode, audioCodec, andThen);
					break;
				}

				case 5: { // mpd
					MPDMergeData data = MpdDownloader.buildMergeData(taskId, taskDir);
					data.plan = plan;
					MPDMerger.merge(getContext(), data, convertMode, audioCodec, andThen);
					break;
				}
				case 6: { // mpd live
					MPDMergeData data = MpdLiveTask.buildMergeData(taskId, taskDir);
					data.plan = plan;
					MPDMerger.merge(getContext(), data, convertMode, audioCodec, andThen);
					break;
				}
				default:
					DialogUtils.dismiss(dialog);
			}
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.dismiss(dialog);
			Toast.makeText(getContext(), "merge fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
