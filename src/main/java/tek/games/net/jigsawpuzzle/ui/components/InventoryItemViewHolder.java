/*
 * Row holder for the puzzle-piece inventory list. bind shows a piece's bitmap and remembers the
 * piece. startDrag hands that piece to the DragContainer and, if the drag starts, asks the adapter
 * to drop it from the list, so bind must have stored a piece before startDrag runs.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.puzzle.PuzzlePiece;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;

public class InventoryItemViewHolder extends RecyclerView.ViewHolder {
    private ImageView pieceImage;
    private PuzzlePieceInventoryAdapter adapter;
    private DragContainer dragContainer;
    private PuzzlePiece piece;
    public InventoryItemViewHolder(View itemView, PuzzlePieceInventoryAdapter adapter, DragContainer dragContainer) {
        super(itemView);
        pieceImage = itemView.findViewById(R.id.imageView);
        this.adapter = adapter;
        this.dragContainer = dragContainer;
    }
    /**
     * The piece and its list position are stored only after the bitmap is set, so if getBitmap
     * throws, the holder keeps its previous piece; a null piece leaves the row unchanged.
     */
    public void bind(final PuzzlePiece pp) {
        if (pp != null) {
            try {
                pieceImage.setImageBitmap(pp.getBitmap());
                piece = pp;
                pp.setListPosition(getAdapterPosition());
            }
            catch (Exception e) {
                Utility.logInfo("InventoryViewHolder", "populateItem ERR");
            }
        }
    }

    public void startDrag(View pnlPuzzle) {
        // A position of -1 means the row has no layout position, and then nothing happens.
        int pos = getLayoutPosition();
        if (pos > -1 && pnlPuzzle != null) {
            piece.setListPosition(pos);
            piece.prepareForDrag();
            if (dragContainer.startDrag(pnlPuzzle, null, piece, 0, "i")) {
                // Removal is not muted, so the adapter logs a pick event and reports the new
                // counts.
                adapter.removeItem(piece, pos, false);
                Utility.logInfo("InventoryViewHolder", "item drag start");
            }
        }
    }
    public ImageView getPieceImage() {
        return pieceImage;
    }
}
