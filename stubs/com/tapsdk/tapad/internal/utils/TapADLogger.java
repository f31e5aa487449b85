// Stand-in for the ad SDK's logger, which cannot be had here: writes to android.util.Log.
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public final class TapADLogger {

    public static void d(String message) {
        Log.d("TapAD", message);
    }
}
