/*
 * Sort choices for puzzle lists, each with its own label; hasSameLabel compares two choices by
 * label, ignoring case.
 */
package app.puzzle.listitem;

public enum SortOrder {

    DEFAULT("DEFAULT"),
    ALPHABETICALLY("ALPHABETICALLY"),
    DEFAULT_COMPLETED_LAST("COMPLETED_LAST"),
    MOST_POPULAR_FIRST_COMPLETED_LAST("MOST_POPULAR_FIRST"),
    NEWEST_FIRST_COMPLETED_LAST("NEWEST_FIRST");

    private final String label;

    SortOrder(final String theLabel) {
        label = theLabel;
    }

    public boolean hasSameLabel(final SortOrder order) {
        return label.equalsIgnoreCase(order.label);
    }
}
