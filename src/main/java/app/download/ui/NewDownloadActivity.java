/*
 * A form for checking and editing a new download before it goes back to the caller. startForResult
 * sends a DownloadInfo and two feature flags, and onCreate fills the form from them. probeUrl then
 * requests the response headers, which are parsed on the UI thread to fill the size, the filename
 * and the parallel switch. ok validates the form and writes it into the same DownloadInfo. It
 * returns the result at once, or first fetches the content length to decide parallel. selectFile
 * bypasses the form and returns a new DownloadInfo for a picked local m3u8 file.
 */
package app.download.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.enums.TaskType;

import base.ActivityResultCallback;
import base.BaseActivity;
import helper.ListHelper;
import app.feature.LocationHelper;
import app.feature.stub.ViewIds;
import app.feature.stub.ViewTypes;
import app.util.CommonUtils;
import app.util.DialogUtils;
import app.util.DocumentPicker;
import app.util.DownloadUtil;
import app.util.FileHelper;
import app.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class NewDownloadActivity extends ActivityLauncher {

	private EditText urlInput;
	private EditText filenameInput;
	private TextView taskTypeText;
	private TextView sizeText;
	private TextView locationText;
	private EditText headersInput;
	private TextView headersPreview;
	private SwitchCompat parallelSwitch;
	/**
	 * Both flags default to false. They show or hide rows, and enableParallel also gates every use
	 * of the parallel switch.
	 */
	private boolean enableLocalM3U8;
	private boolean enableParallel;

	/**
	 * Starts as the default location and is replaced through selectLocation. ok will not finish
	 * while it is null, missing, not a directory or not writable.
	 */
	private DocumentFile locationDir;
	/**
	 * The instance received from the intent. ok changes this same object and returns it, so fields
	 * this screen never sets pass through unchanged.
	 */
	private DownloadInfo downloadInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(ViewTypes.newDownloadLayout);

		downloadInfo = (DownloadInfo) getIntent().getSerializableExtra("downloadInfo");
		enableLocalM3U8 = getIntent().getBooleanExtra("enableLocalM3U8", false);
		enableParallel = getIntent().getBooleanExtra("enableParallel", false);
		urlInput = findView(ViewIds.urlInput, EditText.class);
		filenameInput = findView(ViewIds.filenameInput, EditText.class);
		headersInput = findView(ViewIds.headersInput, EditText.class);
		headersPreview = findView(ViewIds.headersPreview, TextView.class);
		sizeText = findView(ViewIds.sizeText, TextView.class);
		locationText = findView(ViewIds.locationText, TextView.class);
		taskTypeText = findView(ViewIds.taskTypeText, TextView.class);
		parallelSwitch = findView(ViewIds.parallelSwitch, SwitchCompat.class);

		findView(ViewIds.localM3u8Row).setVisibility(enableLocalM3U8 ? View.VISIBLE : View.GONE);
		findView(ViewIds.parallelRow).setVisibility(enableParallel ? View.VISIBLE : View.GONE);
		findView(ViewIds.parallelHint).setVisibility(enableParallel ? View.VISIBLE : View.GONE);

		// In ProFeatureStub this hides the editable headers input and shows only its read-only
		// preview.
		ListHelper.get().showProBanner(getActivity());

		// default location
		locationDir = LocationHelper.getDefaultLocation(getContext());
		locationText.setText(LocationHelper.getDisplayPath(locationDir));

		// Without a URL the activity stops here, so no text watcher, headers or probe are set up.
		// The task type label then changes only through selectTaskType.
		if (StringUtils.isEmpty(downloadInfo.url)) return;

		urlInput.setText(downloadInfo.url);
		// The watcher is added after setText, so it fires only on later edits. Each edit
		// recomputes the label from the URL and overwrites any type picked with selectTaskType.
		urlInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateTaskType();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// headers
		if (downloadInfo.headers != null) {
			var sb = new StringBuilder();
			for (var name : downloadInfo.headers.keySet()) {
				// Range headers are left out of the editable text, so parseHeaders in ok drops
				// them from the returned headers.
				if (name.trim().toLowerCase().equals("range")) continue;

				// Each header becomes one trimmed "name:value" line, the format that parseHeaders
				// reads back.
				sb.append(name.trim())
						.append(":")
						.append(downloadInfo.headers.get(name).trim())
						.append("\n");
			}
			headersInput.setText(sb.toString());
			headersPreview.setText(sb.toString());
		}

		// probe url
		probeUrl();
		// Sets the first label, since the watcher did not fire for the initial setText.
		updateTaskType();
	}

	/**
	 * Shows the size and name the intent already carries. It then requests the URL's response
	 * headers using the original request headers. The reply goes through onHeadersReceived, which
	 * moves the parsing onto the UI thread.
	 */
	private void probeUrl() {
		// set file size if already known
		if (downloadInfo.fileLength > 0) {
			sizeText.setText(CommonUtils.formatFileSize(downloadInfo.fileLength));
		}

		// set filename if already known
		if (StringUtils.isNotEmpty(downloadInfo.fileName)) {
			filenameInput.setText(downloadInfo.fileName);
		}

		// request response headers
		DownloadUtil.fetchHeaders(downloadInfo.url, downloadInfo.headers,
				(var headers)-> onHeadersReceived(headers));
	}

	/**
	 * The trimmed URL is checked for FLV live first, then TS live, and otherwise gets Automatic.
	 * Underscores become spaces, which ok reverses before calling TaskType.valueOf; for example,
	 * FLV_Live is shown as "FLV Live".
	 */
	private void updateTaskType() {
		var url = urlInput.getText().toString().trim();
		if (StringUtils.isEmpty(url)) {
			taskTypeText.setText(TaskType.Automatic.name());

		} else {
			var helper = ListHelper.get();
			if (helper.isFlvLive(url)) {
				taskTypeText.setText(TaskType.FLV_Live.name()
						.replace("_", " "));

			} else if (helper.isTsLive(url)) {
				taskTypeText.setText(TaskType.TS_Live.name()
						.replace("_", " "));

			} else {
				taskTypeText.setText(TaskType.Automatic.name());
			}
		}
	}

	/**
	 * Callback of fetchContentLength in ok. It moves to the UI thread before touching the dialog.
	 */
	private void onContentLengthChecked(Dialog dialog, Long len) {
		ThreadUtil.runOnUiThread(getActivity(), ()-> onContentLength(dialog, len));
	}

	private void onContentLength(Dialog dialog, Long len) {
		DialogUtils.dismiss(dialog);

		// A length of zero or less counts as a failure. The dialog closes but the form stays open,
		// so the user can turn parallel off and press ok again.
		if (len <= 0) { // failed
			Toast.makeText(getContext(), "fail to read content length, disable parallel and try again", Toast.LENGTH_LONG).show();

		} else {	// success
			// The measured size, not the switch, decides parallel here. At 50 MB and up it is
			// true, so exactly 52428800 bytes enables it and 10 MB does not.
			long parallelSize = 50 * FileUtils.ONE_MB;

			if (len >= parallelSize) {	// enable parallel if size is at least 50MB
				downloadInfo.parallel = true;

			} else {
				downloadInfo.parallel = false;
			}
			returnResult(downloadInfo);
		}
	}

	/**
	 * Runs on the UI thread with the probe's response headers, matching their names
	 * case-insensitively. Content-Length sets the size text and, when parallel is enabled,
	 * pre-sets the switch. A filename is derived only while the field is still empty:
	 * Content-Disposition first, then the last URL path segment plus an extension from the content
	 * type. Any exception, such as a non-numeric length, is printed and stops the remaining
	 * parsing.
	 */
	private void parseResponseHeaders(Map<String, String> headers) {
		if (filenameInput == null) return;

		try {
			// detect file type by Content-Type
			String contentType = null;

			// detect file name by Content-Disposition
			String fileName = null;

			for (var key : headers.keySet()) {
				var value = headers.get(key);

				// detect file type by Content-Type
				if ("content-type".equals(key.toLowerCase())) {
					contentType = value.trim();
				}

				// detect file name by Content-Disposition
				else if ("content-disposition".equals(key.toLowerCase())) {
					var array = value.split(";");
					for (var item : array) {
						if (item.toLowerCase().trim().startsWith("filename=")) {
							// Keeps the text after the first '=' up to any next '=', with quotes
							// removed; filename="report.pdf" gives report.pdf. A filename*= part
							// does not match, and a later filename= part overwrites an earlier
							// one.
							fileName = item.trim().split("=")[1].trim()
									.replace("\"", "").replace("'", "");
						}
					}
				}

				// detect file size by Content-Length
				else if ("content-length".equals(key.toLowerCase())) {
					var length = Long.parseLong(value.trim());
					sizeText.setText(CommonUtils.formatFileSize(length));
					if (enableParallel) {
						// The switch is checked only for sizes strictly over 50 MB, while
						// onContentLength enables parallel at 50 MB and up.
						parallelSwitch.setChecked(length > 50 * FileUtils.ONE_MB);
					}
				}
			}

			// filename already exists, return
			if (StringUtils.isNotEmpty(filenameInput.getText().toString())) {
				return;
			}

			// parse filename from Content-Disposition
			if (StringUtils.isNotEmpty(fileName)) {
				// A manifest name becomes video.mp4, the same name used below for m3u8, mpd and
				// FLV live URLs and for picked local m3u8 files.
				if (fileName.endsWith(".m3u8") || fileName.endsWith(".mpd")) {
					fileName = "video.mp4";
				}
				filenameInput.setText(fileName);
				return;
			} 

			// parse filename from url
			var array = downloadInfo.url.split("\\?");
			array = array[0].split("#");
			array = array[0].split("/");

			fileName = array[array.length - 1];

			// m3u8 and mpd files are renamed to video.mp4
			if (fileName.contains(".m3u8") || fileName.contains(".mpd")) { 
				
				fileName = "video.mp4";
				filenameInput.setText(fileName);
				return;

			} else if (fileName.contains(".flv")) {
				// A .flv name is renamed only for an FLV live URL. Otherwise it goes on to the
				// extension step.
				if (ListHelper.get().isFlvLive(downloadInfo.url)) {
					fileName = "video.mp4";
					filenameInput.setText(fileName);
					return;
				}
			}

			// probe file extension by Content-Type
			String ext = FileHelper.getExtensionFromMimeType(contentType);
			if (StringUtils.isEmpty(ext)) {
				ext = FileHelper.getExtensionFromMimeType(downloadInfo.mimeType);
			}

			if (StringUtils.isNotEmpty(ext) && !fileName.endsWith(ext) && ! ext.equals(".html")) {
				fileName += ext;
			}
			filenameInput.setText(fileName);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onHeadersReceived(Map<String, String> headers) {
		ThreadUtil.runOnUiThread(getActivity(), ()-> parseResponseHeaders(headers));
	}

	private void onLocationPicked(DocumentFile dir) {
		locationDir = dir;
		locationText.setText(LocationHelper.getDisplayPath(locationDir));
	}

	private void onTaskTypePicked(String[] array, Integer index) {
		taskTypeText.setText(array[index]);
	}

	private Map<String, String> parseHeaders(String params) {
		if (StringUtils.isEmpty(params)) return new HashMap<>();
		Map<String, String> headers = new HashMap<>();

		String[] array = params.split("\n");
		for (var item : array) {
			int pos = item.indexOf(":");
			if (pos > 0) {
				String name = item.split(":")[0].trim();
				String value = item.substring(pos + 1).trim();
				headers.put(name, value);
			}
		}
		return headers;
	}

	/**
	 * Puts the result under the same "downloadInfo" key that parseResult in startForResult reads,
	 * then closes the screen.
	 */
	private void returnResult(DownloadInfo downloadInfo) {
		Intent intent = new Intent();
		intent.putExtra("downloadInfo", downloadInfo);
		getActivity().setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// action

	public static void startForResult(BaseActivity act,
			DownloadInfo downloadInfo, boolean enableLocalM3U8, boolean enableParallel,
			final Consumer<DownloadInfo> andThen) {

		// The callback builds the intent from the arguments and reads the result back from the
		// "downloadInfo" extra. It calls andThen only when onResult reports success, so nothing
		// runs when the screen is left without a result.
		act.launchForResult(new ActivityResultCallback<DownloadInfo>() {
			@Override
			public Intent createIntent(Context context) {
				Intent intent = ActivityLauncher.createIntent(act, NewDownloadActivity.class);
				intent.putExtra("enableLocalM3U8", enableLocalM3U8);
				intent.putExtra("enableParallel", enableParallel);
				intent.putExtra("downloadInfo", downloadInfo);
				return intent;
			}

			@Override
			public void onResult(boolean success, DownloadInfo data) {
				if (success) {
					andThen.accept(data);
				}
			}

			@Override
			public DownloadInfo parseResult(int resultCode, Intent data) {
				return (DownloadInfo) data.getSerializableExtra("downloadInfo");
			}
		});
	}

	public void m3u8Test(View view) {
		CommonWebActivity.start(view.getContext(), "/app-m3u8test.html");
	}

	/**
	 * Each check that fails shows a toast and stops. The URL, filename, headers and task type are
	 * written into downloadInfo before the location is checked. A failed location check therefore
	 * leaves those fields already changed.
	 */
	public void ok(View view) {
		// url
		String url = urlInput.getText().toString().trim();
		if (StringUtils.isEmpty(url)) {
			Toast.makeText(getContext(), "url is null", Toast.LENGTH_SHORT).show();
			return;
		}

		// file name
		String filename = filenameInput.getText().toString().trim();
		if (StringUtils.isEmpty(filename)) {
			Toast.makeText(getContext(), "filename is null", Toast.LENGTH_SHORT).show();
			return;
		}

		// Any dot passes, wherever it is in the name.
		if (!filename.contains(".")) {
			Toast.makeText(getContext(), "error filename without extension", Toast.LENGTH_LONG).show();
			return;
		}

		// task type
		String taskType = taskTypeText.getText().toString().trim();

		String headersParams = headersInput.getText().toString().trim();

		// youtube
		if (url.contains(".youtube.com")) {
			Toast.makeText(getContext(), "unable to download youtube due to policy issues", Toast.LENGTH_LONG).show();
			return;
		}

		// format url
		if (!url.startsWith("http")) {
			// Every URL that does not start with "http" gets this prefix; "https" URLs also start
			// with "http" and are kept as they are.
			url = "http://" + url;
		}

		// return result
		downloadInfo.url = url;
		downloadInfo.fileName = filename;
		downloadInfo.headers = parseHeaders(headersParams);
		// Maps the label back to an enum name, for example "TS Live" to TS_Live.
		downloadInfo.taskType = TaskType.valueOf(taskType.replace(" ", "_"));
		if (locationDir == null) {
			Toast.makeText(getContext(), "please select location directory to save file", Toast.LENGTH_LONG).show();
			return;

		} else if (! locationDir.exists() || ! locationDir.isDirectory()) {
			Toast.makeText(getContext(), "location directory is not exists", Toast.LENGTH_LONG).show();
			return;

		} else if (! locationDir.canWrite()) {
			Toast.makeText(getContext(), "location directory does not have write permission", Toast.LENGTH_LONG).show();
			return;
		}

		// The chosen directory is stored as its URI string.
		downloadInfo.location = locationDir.getUri().toString();

		// check content length if parallel enabled
		if (enableParallel && parallelSwitch.isChecked()) {
			// With parallel requested, a progress dialog is shown while the content length is
			// fetched. onContentLength then sets parallel and returns the result.
			var dialog = DialogUtils.createProgressDialog(getActivity(), null, false, null);
			DialogUtils.show(dialog);
			DownloadUtil.fetchContentLength(downloadInfo.url, downloadInfo.headers,
					(var len)-> onContentLengthChecked(dialog, len));

		} else {
			// Without the length check, parallel is forced off, even if the incoming DownloadInfo
			// had it set.
			downloadInfo.parallel = false;
			returnResult(downloadInfo);
		}
	}

	/**
	 * A picked document is accepted only if its name ends in .m3u8 and it is at most 5 MB. The
	 * result is a new DownloadInfo built from the document URI and named video.mp4, so the form's
	 * URL, headers and location are not used.
	 */
	public void selectFile(View view) {
		DocumentPicker.openDocuments(getActivity(), null, new DocumentPicker.FileCallback() {

			@Override
			public void onFilePicked(Uri uri, String filename, long size) {
				if (! filename.endsWith(".m3u8")) {
					Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
					return;
				}

				if (size > 5 * FileUtils.ONE_MB) {
					Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
					return;
				}

				var downloadInfo = new DownloadInfo(null, uri.toString());
				downloadInfo.fileName = "video.mp4";
				returnResult(downloadInfo);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	public void selectLocation(View view) {
		LocationHelper.selectLocation(getActivity(), false,
				(DocumentFile dir)-> onLocationPicked(dir));
	}

	/**
	 * Offers the same three labels that updateTaskType writes, with spaces shown for underscores,
	 * so ok can map the choice back to TaskType.
	 */
	public void selectTaskType(View view) {
		String[] array = new String[] {
				TaskType.Automatic.name(),
				TaskType.FLV_Live.name().replace("_", " "),
				TaskType.TS_Live.name().replace("_", " ")
		};
		DialogUtils.showOptions(getActivity(),
				"Select Task Type", array,
				(var index)-> onTaskTypePicked(array, index));
	}
}
