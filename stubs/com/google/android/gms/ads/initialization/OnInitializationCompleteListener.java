// Stand-in for Google Mobile Ads (com.google.android.gms.ads, an ad service on no open registry).
// Called once MobileAds.initialize has finished.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
