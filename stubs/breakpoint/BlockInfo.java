// Stand-in for the download engine's block info, which cannot be had here: only passed through, never read.
package breakpoint;

public class BlockInfo {
}
