// Stand-in for the download engine's speed assist, which cannot be had here: only its model type, passed through.
package assist;

public final class SpeedAssist {

    public static class SpeedModel {
    }
}
