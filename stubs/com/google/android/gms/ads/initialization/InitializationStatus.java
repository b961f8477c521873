// Stand-in for Google Mobile Ads (com.google.android.gms.ads, an ad service on no open registry).
// What MobileAds.initialize reports: the (here empty) map of adapter states.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
