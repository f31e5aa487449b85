// Stand-in for the download engine's install helper, which cannot be had here: only its callback type.
package install;

public final class InstallHelper {

    public interface ResultCallback {
        void onResult(boolean installBySelf);
    }
}
