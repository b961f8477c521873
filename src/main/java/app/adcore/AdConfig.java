package app.adcore;

/**
 * Ad unit ids, set through ads.AdRegistry before the provider's init; empty means that kind of ad
 * is not loaded.
 */
public final class AdConfig {
    public static String bannerAdUnitId;
    public static String interstitialAdUnitId;
}
