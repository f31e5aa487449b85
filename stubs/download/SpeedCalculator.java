// Stand-in for the download engine's speed calculator, which cannot be had here: bytes fed since creation over the time elapsed.
package download;

import android.os.SystemClock;

import java.util.Locale;

public class SpeedCalculator {

    private final long startMillis = SystemClock.elapsedRealtime();
    private long bytes;

    public synchronized void downloading(long increaseBytes) {
        bytes += increaseBytes;
    }

    /** 0 until some time has passed. */
    public synchronized long getBytesPerSecond() {
        long elapsed = SystemClock.elapsedRealtime() - startMillis;
        return elapsed <= 0 ? 0 : bytes * 1000 / elapsed;
    }

    /** For example "250 B/s", "12.0 KB/s" or "1.2 MB/s". */
    public String getSpeedText() {
        long speed = getBytesPerSecond();
        if (speed < 1024) {
            return speed + " B/s";
        }
        double value = speed / 1024.0;
        String unit = "KB";
        if (value >= 1024) {
            value /= 1024;
            unit = "MB";
        }
        return String.format(Locale.US, "%.1f %s/s", value, unit);
    }
}
