// Stand-in for Google Mobile Ads (com.google.android.gms.ads, an ad service on no open registry).
// The state of one mediation adapter; the stand-in has none.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
}
