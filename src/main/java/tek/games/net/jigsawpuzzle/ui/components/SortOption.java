/*
 * Holds one sort choice: its order, a label resource and a selected flag. The flag starts true
 * when this order has the same label as the currently chosen order, and SortSelectionAdapter
 * changes it later.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import app.puzzle.listitem.SortOrder;

public class SortOption {
    private SortOrder order;
    private boolean selected = false;
    private int labelResId;
    public SortOption(SortOrder selectedOrder, SortOrder thisOrder, int labelResId) {
        order = thisOrder;
        this.labelResId = labelResId;
        if (thisOrder.hasSameLabel(selectedOrder)) {
            selected = true;
        }
    }
    public boolean isSelected() {
        return selected;
    }
    public int getLabelResId() { return labelResId; }
    public SortOrder getOrder() {
        return order;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
