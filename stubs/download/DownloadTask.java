// Stand-in for the download engine's task, which cannot be had here: the fields DownloadNotifier reads.
package download;

import java.io.File;

import breakpoint.BreakpointInfo;

public class DownloadTask {

    private final int id;
    private final String url;
    private final File file;
    private final Object tag;
    private final BreakpointInfo info;

    /** info may be null while the engine has not yet learned the download's length. */
    public DownloadTask(int id, String url, File file, Object tag, BreakpointInfo info) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.tag = tag;
        this.info = info;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public Object getTag() {
        return tag;
    }

    public BreakpointInfo getInfo() {
        return info;
    }
}
