/*
 * Backs the inventory RecyclerView with two lists: pieces, which are shown, and pickedPieces,
 * which are taken out of the list but still count toward the inventory. pick and returnPiece move
 * entries between the two lists. removeAt and insertPiece change the shown list, notify
 * RecyclerView, log an analytics event unless muted, and report both list sizes to the
 * InventoryListener. release recycles every piece and nulls both lists, after which the adapter
 * reports zero items.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.puzzle.PuzzlePiece;
import app.util.Utility;
import analytics.Analytics;
import tek.games.net.jigsawpuzzle.R;

public class PuzzlePieceInventoryAdapter extends RecyclerView.Adapter<InventoryItemViewHolder> {
    public interface InventoryListener {
        /**
         * total is the number of shown entries and picked is the number of picked entries, not
         * summed quantities.
         */
        void onCountsChanged(int total, int picked);
    }
    private Context context;
    private DragContainer dragContainer;
    private PuzzlePieceInventoryAdapter.InventoryListener listener;
    private ArrayList<PuzzlePiece> pieces;
    private ArrayList<PuzzlePiece> pickedPieces;
    public PuzzlePieceInventoryAdapter(ArrayList<PuzzlePiece> p, Context c, DragContainer dc,
                                       InventoryListener listener) {
        pieces = p;
        context = c;
        pickedPieces = new ArrayList<>();
        dragContainer = dc;
        this.listener = listener;
    }
    private void logEvent(long value, String name) {
        if (context != null) {
            Analytics.getInstance(context).logEvent(name, value);
        }
    }
    public void release() {
        try {
            if (pieces != null) {
                for (int i = 0; i < pieces.size(); i++) {
                    pieces.get(i).recycle();
                }
                pieces.clear();
                pieces = null;
            }
            if (pickedPieces != null) {
                for (int i = 0; i < pickedPieces.size(); i++) {
                    pickedPieces.get(i).recycle();
                }
                pickedPieces.clear();
                pickedPieces = null;
            }
        }
        catch (Exception e) {
            Utility.reportException(e);
        }
    }
    /**
     * Sums getQuantity over both lists, so a picked piece still counts; after release the result
     * is 0.
     */
    public int totalQuantity() {
        int total = 0;
        if (pieces != null) {
            for (PuzzlePiece pp : pieces) {
                total += pp.getQuantity();
            }
        }
        if (pickedPieces != null) {
            for (PuzzlePiece pp : pickedPieces) {
                total += pp.getQuantity();
            }
        }
        return total;
    }
    /**
     * With picked pieces present, returns a new list holding the shown pieces followed by the
     * picked ones. Otherwise it returns the live pieces list itself, so changes to that result
     * change the adapter's data.
     */
    public ArrayList<PuzzlePiece> getAllPieces() {
        if (hasPickedPieces()) {
            ArrayList<PuzzlePiece> all = new ArrayList<>();
            all.addAll(pieces);
            all.addAll(pickedPieces);
            return all;
        }
        else {
            return pieces;
        }
    }
    /**
     * Matching uses isSameAs. When pickedOnly is true no search runs and the result is false.
     */
    public boolean contains(PuzzlePiece piece, boolean pickedOnly) {
        boolean found = false;
        if (!pickedOnly) {
            if (pieces != null && pieces.size() > 0) {
                for (PuzzlePiece pp : pieces) {
                    if (pp.isSameAs(piece)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found && pickedPieces != null && pickedPieces.size() > 0) {
                for (PuzzlePiece pp : pickedPieces) {
                    if (pp.isSameAs(piece)) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Positions out of range are ignored. The piece is added to pickedPieces before removeAt runs,
     * so the listener already sees the raised picked count.
     */
    public void pick(int pos, boolean mute) {
        if (pieces.size() > pos) {
            pickedPieces.add(pieces.get(pos));
            removeAt(pos, mute);
        }
    }

    @Override
    public InventoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_piece_inventory_row_layout, null);
        return new InventoryItemViewHolder(itemView, this, dragContainer);
    }

    public void removeAt(int pos, boolean mute) {
        if (pieces.size() > pos) {
            pieces.remove(pos);
            notifyItemRemoved(pos);
            if (!mute) logEvent(0, "puzzle_inventory_pick");
            if (listener != null)
                listener.onCountsChanged(pieces.size(), pickedPieces.size());
        }
    }

    /**
     * Finds the piece by id, ignoring case, instead of relying on pos, whose value the holder
     * supplies. Example: the id sits at index 3 while pos is 2, so index 3 is removed and
     * notified, and then the mismatch triggers a full notifyDataSetChanged.
     */
    public void removeItem(PuzzlePiece piece, int pos, boolean mute) {
        try {
            if (pieces != null && piece != null) {
                synchronized (pieces) {
                    int index = -1;
                    if (pieces.size() > 0) {
                        int i = -1;
                        for (PuzzlePiece pp : pieces) {
                            i++;
                            if (piece.getId().equalsIgnoreCase(pp.getId())) {
                                index = i;
                                break;
                            }
                        }
                    }
                    if (index > -1) {
                        removeAt(index, mute);
                    }
                    else if (pos > -1 && pieces.size() > pos) {
                        notifyItemRemoved(pos);
                    }
                    if (index != pos) {
                        Utility.logDebug("PuzzlePieceInventoryAdapter", "removeItem-> " + index + " != " + pos);
                        notifyDataSetChanged();
                    }
                }
            }
        }
        catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Moves a picked entry back into the shown list. Passing true for includePicked means
     * insertPiece's contains check returns false, so the entry is always inserted.
     */
    public void returnPiece(int index, int atPos, boolean mute) {
        if (pickedPieces.size() > index) {
            PuzzlePiece piece = pickedPieces.remove(index);
            insertPiece(atPos, piece, mute, true);
        }
    }

    @Override
    public int getItemCount() {
        return (pieces != null) ? pieces.size() : 0;
    }

    public void insertPiece(int pos, PuzzlePiece item, boolean mute, boolean includePicked) {
        if (!contains(item, includePicked)) {
            // Positions past the end are clamped to the last index, so the item goes before the
            // current last entry rather than after it. Example: with 5 pieces, pos 7 becomes 4. An
            // empty list gives -1, which appends and reports position 0.
            if (pieces.size() <= pos)
                pos = pieces.size() - 1;
            if (pos == -1) {
                pieces.add(item);
                pos = 0;
            }
            else
                 pieces.add(pos, item);
            notifyItemInserted(pos);
            if (!mute) logEvent(0, "puzzle_inventory_put");
            if (listener != null)
                listener.onCountsChanged(pieces.size(), pickedPieces.size());
        }
        else {
            Utility.logDebug("PuzzlePieceInventoryAdapter", "list already has this item");
        }
    }
    public ArrayList<PuzzlePiece> getPickedPieces() {
        return pickedPieces;
    }
    public ArrayList<PuzzlePiece> getPieces() {
        return pieces;
    }
    public boolean hasPickedPieces() {
        return pickedPieces.size() > 0;
    }
    @Override
    public void onBindViewHolder(InventoryItemViewHolder holder, int position) {
        // bind also writes the adapter position onto the piece.
        holder.bind(pieces.get(position));
    }
}
