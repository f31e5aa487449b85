// Stand-in for the download engine's end cause, which cannot be had here: the causes used here.
package cause;

public enum EndCause {
    COMPLETED,
    ERROR
}
