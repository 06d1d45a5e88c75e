package menu;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Host of the in-game menus and of the completion view: runs their actions and shows their
 * messages.
 */
public interface GameOptionsListener {
    void onMenuAction(ExitAction action);

    void showMessage(String message, ResultCallback callback);

    void showTimedToast(String message, int style);
}
