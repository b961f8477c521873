/*
 * An implementation of ProFeature in which the live recording and key-based merge calls throw
 * UnsupportedOperationException and the live config is reported as disabled. URL classification is
 * delegated to the two matcher functions given to the constructor. showProBanner swaps the
 * editable headers field for its read-only preview, and tapping the preview shows a toast.
 */
package app.feature.stub;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.feature.LiveConfig;
import app.feature.ProFeature;

import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.m3u8.ExtXKey;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.time.DateUtils;

public final class ProFeatureStub implements ProFeature {

	private Function<String, Boolean> flvLiveMatcher;
	private Function<String, Boolean> tsLiveMatcher;

	public ProFeatureStub(Function<String, Boolean> flvLiveMatcher, Function<String, Boolean> tsLiveMatcher) {
		this.flvLiveMatcher = flvLiveMatcher;
		this.tsLiveMatcher = tsLiveMatcher;
	}

	@Override
	public void recordLive(Activity act, Consumer<Integer> andThen) {
		throw new UnsupportedOperationException("not pro version");
	}

	@Override
	public LiveConfig liveConfig() {
		var conf = new LiveConfig();
		conf.enabled = false;
		// mode is fixed at 2. autoEnd and the timeout come from KeyValueUtil, with defaults of
		// true and one minute (60000 ms).
		conf.mode = 2;
		conf.autoEnd = com.valretro.common.util.KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
		conf.timeoutMillis = com.valretro.common.util.KeyValueUtil.getLong("Live_Timeout_Millis", DateUtils.MILLIS_PER_MINUTE);

		return conf;
	}

	@Override
	public boolean isTsLive(String url) {
		return tsLiveMatcher.apply(url);
	}

	@Override
	public boolean isFlvLive(String url) {
		return flvLiveMatcher.apply(url);
	}

	@Override
	public void showProBanner(Activity act) {
		// Expects the activity's layout to contain both header views. NewDownloadActivity calls
		// this from onCreate after setting its layout.
		var input = (EditText) act.findViewById(ViewIds.headersInput);
		var preview = (TextView) act.findViewById(ViewIds.headersPreview);

		input.setVisibility(View.GONE);
		preview.setVisibility(View.VISIBLE);
		preview.setOnClickListener(v-> {
			showProOnlyToast(act, v);
		});
	}

	private static void showProOnlyToast(Activity act, View v) {
		Toast.makeText(act, "only pro version available", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void merge(File dir, File saveTo, ExtXKey key) {
		throw new UnsupportedOperationException("not pro version");
	}
}
