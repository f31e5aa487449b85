// Stand-in for the ad SDK's constants, which cannot be had here: only the download switch value.
package com.tapsdk.tapad.constants;

public final class Constants {

    public static final class DownloadSwitch {
        public static final int ENABLED = 1;
    }
}
