// Stand-in for Google Mobile Ads (com.google.android.gms.ads, an ad service on no open registry).
// Interstitial show callbacks; never called, since no interstitial ever loads.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
