package tek.games.net.jigsawpuzzle.ui.components;

/** Reports the step reached by a multi-step load. */
public interface ProgressCallback {
    void onProgress(int step);
}
