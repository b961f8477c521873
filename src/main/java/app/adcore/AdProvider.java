package app.adcore;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * An ad network.
 */
public interface AdProvider {
    /**
     * Shows an interstitial if one is ready, and runs postAction once it closes (or at once).
     */
    void showInterstitial(Activity activity, Runnable postAction);

    /**
     * Puts a banner into content; bannerMode 2 is a medium rectangle, anything else a banner.
     */
    void loadBanner(Context context, ViewGroup content, int bannerMode);

    void init(Context context);
}
