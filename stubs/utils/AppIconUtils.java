// Stand-in for the host's app icon helper, which cannot be had here.
package utils;

import android.content.Context;

public final class AppIconUtils {

    /** The application's icon resource id, 0 when it has none. */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}
