// Stand-in for the download engine's breakpoint info, which cannot be had here: total and downloaded lengths.
package breakpoint;

public class BreakpointInfo {

    private final long totalLength;
    private final long totalOffset;

    public BreakpointInfo(long totalLength, long totalOffset) {
        this.totalLength = totalLength;
        this.totalOffset = totalOffset;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getTotalOffset() {
        return totalOffset;
    }
}
