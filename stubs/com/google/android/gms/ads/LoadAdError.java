// Stand-in for Google Mobile Ads (com.google.android.gms.ads, an ad service on no open registry).
// The error a failed load reports; here always code 3 (no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
