/*
 * Creates one PuzzleListItemLayout per cell at the current item size and binds catalog items
 * through PuzzleViewHolder, which also gets the click listener. setItemSize changes the size for
 * later cells. Fresh layout params applied on each bind carry the new size to recycled cells,
 * while each layout keeps the size given to its constructor.
 */
package app.puzzle.listitem;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.puzzles.CatalogItem;
import tek.games.net.jigsawpuzzle.R;

/**
 * Cells of one list of catalog items (a home row, a section grid, a pack grid or the next-to-play
 * bar). Only home rows (rowMode) let their thumbnails flip.
 */
public class PuzzleListAdapter extends RecyclerView.Adapter<PuzzleViewHolder> {
    private final List<CatalogItem> items;
    private int itemWidth;
    private int itemHeight;
    private final boolean rowMode;
    private final Context context;
    private final PuzzleClickListener listener;
    private final int itemMargin;

    public PuzzleListAdapter(List<CatalogItem> items, int itemWidth, int itemHeight, boolean rowMode, Context context, PuzzleClickListener listener) {
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.rowMode = rowMode;
        this.context = context;
        this.listener = listener;
        // The padding dimension is read once in pixels, and the cast drops the fraction.
        this.itemMargin = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
    }

    /**
     * Nothing is refreshed here; only cells created or bound afterwards use the new size.
     */
    public void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    @Override
    public PuzzleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PuzzleListItemLayout layout = new PuzzleListItemLayout(context, itemWidth, itemHeight, rowMode);
        layout.setLayoutParams(createLayoutParams());
        // The layout gets its params before inflating.
        layout.inflate();
        return new PuzzleViewHolder(layout, listener);
    }

    @Override
    public void onBindViewHolder(PuzzleViewHolder holder, int position) {
        // Params are set again on every bind, so a recycled cell takes the latest size.
        holder.itemView.setLayoutParams(createLayoutParams());
        holder.bind(items.get(position), rowMode);
    }

    @Override
    public void onViewRecycled(PuzzleViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        // A null list shows no cells.
        return (items != null) ? items.size() : 0;
    }

    private RecyclerView.LayoutParams createLayoutParams() {
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(itemWidth, itemHeight);
        // The margin is applied on all four sides, so neighbouring cells sit twice the margin
        // apart.
        params.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
        return params;
    }
}
