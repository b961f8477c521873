// Stand-in for the Play Licensing client (com.google.android.vending.licensing, the LVL library, on no registry).
// Receives the answer of LicenseChecker.checkAccess.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
