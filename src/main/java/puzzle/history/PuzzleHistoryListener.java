/*
 * Callbacks a history row fires for save, share, opening a puzzle, or its missing-image
 * placeholder.
 */
package puzzle.history;

import app.puzzles.PuzzleRecord;

public interface PuzzleHistoryListener
{
    public void onSaveClick(PuzzleRecord item);

    public void onShareClick(PuzzleRecord item);

    public void onPuzzleClick(PuzzleRecord item);

    public void onMissingImageClick(PuzzleRecord item);
}
