// Stand-in for the Play Licensing client (com.google.android.vending.licensing, the LVL library, on no registry).
// There is no Play licensing server here, so every check answers dontAllow(Policy.NOT_LICENSED),
// on the main looper. No key, setting or call makes it answer allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        handler.post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }

    /** Drops answers not yet delivered, as the real client does when it unbinds from the service. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
