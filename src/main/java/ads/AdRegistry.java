package ads;

import android.content.Context;

import app.adcore.AdConfig;
import app.adcore.AdProvider;

/**
 * Holds the ad provider and hands it the ad unit ids.
 */
public final class AdRegistry {
    private static AdProvider adManager;

    public static void setAdManager(AdProvider provider) {
        adManager = provider;
    }

    public static void setInterstitialId(String id) {
        AdConfig.interstitialAdUnitId = id;
    }

    public static void setBannerId(String id) {
        AdConfig.bannerAdUnitId = id;
    }

    /**
     * Initialises the provider with the ids set so far.
     */
    public static void init(Context context) {
        adManager.init(context);
    }
}
