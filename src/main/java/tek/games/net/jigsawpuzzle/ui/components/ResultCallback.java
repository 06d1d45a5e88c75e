package tek.games.net.jigsawpuzzle.ui.components;

/** Hands back the result of an asynchronous step (a model, a flag or an error object). */
public interface ResultCallback {
    void onResult(Object result);
}
