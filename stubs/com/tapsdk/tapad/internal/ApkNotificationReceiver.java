// Stand-in for the ad SDK's receiver of download notification actions, which cannot be had here.
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.utils.TapADLogger;

public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TapADLogger.d("ApkNotificationReceiver " + intent.getAction());
    }
}
