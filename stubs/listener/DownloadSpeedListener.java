// Stand-in for the download engine's listener with speed, which cannot be had here: the callbacks it makes.
package listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import assist.SpeedAssist;
import breakpoint.BlockInfo;
import breakpoint.BreakpointInfo;
import cause.EndCause;
import download.DownloadTask;
import download.SpeedCalculator;

public abstract class DownloadSpeedListener {

    public abstract void taskStart(@NonNull DownloadTask task);

    public abstract void connectStart(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields);

    public abstract void connectEnd(@NonNull DownloadTask task, int responseCode, int blockCount, @NonNull Map<String, List<String>> responseHeaderFields);

    public abstract void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull SpeedAssist.SpeedModel model);

    public abstract void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed);

    public abstract void blockProgress(@NonNull DownloadTask task, int blockIndex, long currentOffset, @NonNull SpeedCalculator info);

    public abstract void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo blockInfo, @NonNull SpeedCalculator blockSpeed);

    public abstract void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed);
}
