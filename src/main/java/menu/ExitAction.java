package menu;

/**
 * Actions of the menu items: the home, settings and in-game option menus.
 */
public enum ExitAction {
    HOME, SUPPORT, BACKGROUND_IMAGE, TUTORIAL, MUSIC_SOUND, FAQ, RATE, CONTACT, SHARE, EXIT, LOGIN, OTHER, HISTORY,
    GHOST_IMAGE, PREVIEW_IMAGE, MAGIC_ZOOM, SCATTER, SWEEP, AUTO_PLAY
}
