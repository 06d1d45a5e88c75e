package app.puzzle.listitem;

import app.puzzles.CatalogItem;
import app.puzzles.PuzzleEntry;

/**
 * Taps on the puzzle lists: an item, an item's delete icon, and a section's see-all link.
 */
public interface PuzzleClickListener {
    void onPuzzleSelected(CatalogItem item);

    void onPuzzleRetry(CatalogItem item);

    void onPuzzleInfo(PuzzleEntry section);
}
