/*
 * Binds one section into a vertically scrolling grid and reports whether that grid is scrolled to
 * its top. The constructor finds the inner RecyclerView and attaches a scroll listener. bind
 * builds a fresh GridLayoutManager and PuzzleListAdapter from the details array that
 * PuzzleSectionAdapter.computeLayout produces: columns, width, height and margin. When scrolling
 * settles, dispatchTopState tells the SectionScrollListener whether the first item is fully
 * visible.
 */
package app.puzzle.listitem;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.puzzles.CatalogItem;
import app.puzzles.PuzzleEntry;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleSectionViewHolder extends RecyclerView.ViewHolder {
    private RecyclerView recyclerView;
    private PuzzleListAdapter thumbnailAdapter;
    private RecyclerView.ItemDecoration itemDecoration = null;
    private GridLayoutManager layoutManager;
    private SectionScrollListener scrollListener;
    private boolean scrollPending = false;

    public interface SectionScrollListener {
        void onAtTopChanged(boolean atTop);
    }
    
    public PuzzleSectionViewHolder(View itemView, SectionScrollListener scrollListener) {
        super(itemView);

        // recyclerView is still null in a new instance, so the listener is attached once per
        // holder.
        if (recyclerView == null) {
            this.recyclerView = itemView.findViewById(R.id.puzzleSection);
            this.scrollListener = scrollListener;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    dispatchTopState(recyclerView, newState);
                }
            });
        }
    }

    private void dispatchTopState(RecyclerView recyclerView, int newState) {
        // State 0 is RecyclerView's idle state. Nothing is reported before the first bind creates
        // layoutManager, and a report goes out on every settle, not only when the state changes.
        if (newState == 0 && layoutManager != null && scrollListener != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Any other position, including -1 when no item is fully visible, reports not at top.
            if (firstVisibleItem == 0) {
                scrollListener.onAtTopChanged(true);
            }
            else {
                scrollListener.onAtTopChanged(false);
            }
        }
    }

    public void bind(Context context, final PuzzleEntry thisSection, int[] details, final PuzzleClickListener listener) {
        int columns = details[0];
        int initItemWidth = details[1];
        int initItemHeight = details[2];

        List<CatalogItem> filteredItems = new ArrayList<>();
        // For this literal section id, items whose call to action is cameraCrop or galleryCrop are
        // left out of the grid.
        if (thisSection.getId().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
            for (CatalogItem item : thisSection.getItems()) {
                String cta = item.getCallToAction();
                if (!cta.equalsIgnoreCase("cameraCrop") && !cta.equalsIgnoreCase("galleryCrop")) {
                    filteredItems.add(item);
                }
            }
        } else {
            // Other sections hand their item list straight to the adapter without copying it.
            filteredItems = thisSection.getItems();
        }

        final RecyclerView.ItemDecoration decoration;
        // The decoration is added once per holder and reads the details array captured on that
        // first bind, so margins passed on later binds are not used.
        if (itemDecoration == null) {
            itemDecoration = decoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Each cell gets the margin on both sides and twice the margin below.
                    outRect.bottom = details[3] * 2;
                    outRect.left = details[3];
                    outRect.right = details[3];
                }

            };
            recyclerView.addItemDecoration(decoration);
        }
        // A new layout manager on each bind applies the column count; dispatchTopState reads this
        // field.
        layoutManager = new GridLayoutManager(context, columns, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        thumbnailAdapter = new PuzzleListAdapter(filteredItems, initItemWidth, initItemHeight, false, context, listener);
        recyclerView.setAdapter(thumbnailAdapter);
    }

    public void recycle() {
        // Clears the pending-scroll flag when PuzzleSectionAdapter recycles the holder.
        scrollPending = false;
    }

}
