// Stand-in for the host's ROM detection, which cannot be had here: decided from android.os.Build.
package utils;

import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class RomUtils {

    private static final List<String> CUSTOM_ROM_MAKERS =
            Arrays.asList("xiaomi", "huawei", "honor", "oppo", "vivo", "meizu", "oneplus", "realme");

    /** A maker known to ship its own skin over Android. */
    public static boolean isCustomRom() {
        return CUSTOM_ROM_MAKERS.contains(String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT));
    }

    /** Custom ROMs before Android 7.0, which lack the decorated custom view style. */
    public static boolean isCustomViewUnsupported() {
        return isCustomRom() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }
}
