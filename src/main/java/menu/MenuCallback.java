package menu;

/**
 * Receives the item picked in a MenuAdapter. Its implementers name the one method
 * onMenuItemClick, onMenuItemSelected or onOptionSelected: each name leads to the next, so the
 * one an implementer overrides is reached from any of them.
 */
public interface MenuCallback {
    default void onMenuItemClick(MenuItem item) { onMenuItemSelected(item); }

    default void onMenuItemSelected(MenuItem item) { onOptionSelected(item); }

    default void onOptionSelected(MenuItem item) { onMenuItemClick(item); }
}
