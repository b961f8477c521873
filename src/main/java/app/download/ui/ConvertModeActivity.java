/*
 * Lets the user choose how a task's downloaded parts are converted. Each button opens
 * TaskDetailActivity for the task id given to start, passing the mode string "software",
 * "hardware" or "without-transcoding".
 */
package app.download.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.download.core.Plan;

import app.feature.stub.ViewTypes;

public final class ConvertModeActivity extends ActivityLauncher {
	private long taskId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(ViewTypes.convertModeLayout);

		// If the extra is missing, taskId is 0.
		taskId = getIntent().getLongExtra("taskId", 0);
	}

	public static void start(Context context, long taskId) {
		Intent intent = ActivityLauncher.createIntent(context, ConvertModeActivity.class);
		intent.putExtra("taskId", taskId);

		context.startActivity(intent);
	}

	public void software(View view) {
		TaskDetailActivity.start(getActivity(), taskId, "software");
	}

	public void hardware(View view) {
		TaskDetailActivity.start(getActivity(), taskId, "hardware");
	}

	public void withoutTranscoding(View view) {
		// The no-transcoding mode is offered only for plan types 2 and 3, which
		// TaskDetailActivity's merge labels m3u8 and m3u8 live. Every other type gets a toast
		// instead.
		Plan plan = Plan.getPlan(taskId);
		switch (plan.type) {
			case 2:
			case 3:
				TaskDetailActivity.start(getActivity(), taskId, "without-transcoding");
				break;
			default:
				Toast.makeText(getContext(), "mpd not support", Toast.LENGTH_SHORT).show();
		}
	}
}
