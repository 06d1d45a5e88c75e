package menu;

/**
 * Receives the item picked in a MenuAdapter.
 */
public interface MenuCallback {
    void onMenuItemClick(MenuItem item);
}
