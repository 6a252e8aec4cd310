/*
 * Stand-in for the Samsung accessory SDK's entry point. The stand-in host is always there, so
 * initializing succeeds.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public final class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
