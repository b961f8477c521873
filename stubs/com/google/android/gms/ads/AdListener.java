// Stand-in for Google Mobile Ads (com.google.android.gms.ads, an ad service on no open registry).
// Banner load callbacks; only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
