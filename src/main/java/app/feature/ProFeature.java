package app.feature;

import android.app.Activity;

import com.valretro.download.m3u8.ExtXKey;

import java.io.File;
import java.util.function.Consumer;

/**
 * Features that differ between the free and the pro build; ProFeatureStub is the free one.
 */
public interface ProFeature {
	void recordLive(Activity act, Consumer<Integer> andThen);

	LiveConfig liveConfig();

	boolean isTsLive(String url);

	boolean isFlvLive(String url);

	void showProBanner(Activity act);

	void merge(File dir, File saveTo, ExtXKey key);
}
