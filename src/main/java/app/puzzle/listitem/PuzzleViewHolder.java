package app.puzzle.listitem;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.puzzles.CatalogItem;

/**
 * Holds one PuzzleListItemLayout cell. A tap on the cell selects the item; a tap on its delete
 * icon (reported by the layout through onItemClick) asks to retry or delete it.
 */
public class PuzzleViewHolder extends RecyclerView.ViewHolder implements PuzzleListItemLayout.ItemListener {
    private final PuzzleListItemLayout layout;
    private final PuzzleClickListener listener;
    private CatalogItem item;

    public PuzzleViewHolder(PuzzleListItemLayout layout, PuzzleClickListener listener) {
        super(layout);
        this.layout = layout;
        this.listener = listener;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((PuzzleViewHolder.this.listener != null) && (item != null)) {
                    PuzzleViewHolder.this.listener.onPuzzleSelected(item);
                }
            }
        });
    }

    public void bind(CatalogItem item, boolean flipEnabled) {
        this.item = item;
        layout.bind(item, true, true, flipEnabled, this);
        layout.inflate();
    }

    /**
     * Starts the thumbnail flipping of this cell; false when it cannot flip (yet).
     */
    public boolean handleTouch(int touchPos, int adapterPos) {
        return layout.startFlipping(touchPos, adapterPos);
    }

    public void recycle() {
        item = null;
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.recycle();
    }

    @Override
    public void onImageState(boolean showScrim, boolean animated, int scrimColor) {
        // A failed thumbnail leaves the pack's scrim colour (or a dim grey) in its place.
        if (showScrim) {
            layout.setBackgroundColor(scrimColor != 0 ? scrimColor : Color.argb(120, 0, 0, 0));
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onItemClick(CatalogItem item) {
        if (listener != null) {
            listener.onPuzzleRetry(item);
        }
    }

    @Override
    public void onThumbnailUrl(String url) {
    }
}
