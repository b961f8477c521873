/*
 * Shows the text of the file named log inside a download directory and lets the user copy it to
 * the clipboard. start passes the directory in the intent, and onCreate reads the file once, so
 * the view does not change while it is open.
 */
package app.download.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityLauncher;

import app.feature.stub.ViewIds;
import app.feature.stub.ViewTypes;
import app.util.DeviceUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class LogViewActivity extends ActivityLauncher {
	private TextView logView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(ViewTypes.logViewLayout);

		logView = findView(ViewIds.logText, TextView.class);
		try {
			// The path is the directory string plus "log" with no separator added, so the
			// directory must end in a slash, as TaskDetailActivity's taskDir does.
			File file = new File(getIntent().getStringExtra("downloadDir") + "log");
			if (file.exists()) {
				// The whole file is read into memory as UTF-8.
				var text = FileUtils.readFileToString(file, "utf-8");
				logView.setText(text);

			} else {
				Toast.makeText(getContext(), "log file not exists", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// The view stays empty, and the error is shown.
			e.printStackTrace();
			Toast.makeText(getContext(), "read log fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public static void start(Context context, String downloadDir) {
		Intent intent = ActivityLauncher.createIntent(context, LogViewActivity.class);
		intent.putExtra("downloadDir", downloadDir);

		context.startActivity(intent);
	}

	public void copy(View view) {
		// Copies whatever the view holds, which is empty if the file was missing or could not be
		// read.
		var text = logView.getText().toString();
		DeviceUtils.copyToClipboard(getContext(), text);

		Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
	}
}
