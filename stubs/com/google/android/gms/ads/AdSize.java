// Stand-in for Google Mobile Ads (com.google.android.gms.ads, an ad service on no open registry).
// The two banner sizes the code picks from; it compares them by reference.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
