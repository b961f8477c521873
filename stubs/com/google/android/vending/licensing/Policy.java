// Stand-in for the Play Licensing client (com.google.android.vending.licensing, the LVL library, on no registry).
// The answer code the stand-in's licence check reports.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
