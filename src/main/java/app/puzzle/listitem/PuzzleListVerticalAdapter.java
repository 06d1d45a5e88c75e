/*
 * Lays out a vertical RecyclerView in which each position is one PuzzleEntry section, drawn by a
 * PuzzleRowViewHolder as a horizontal strip of thumbnails. The constructor caches screen-derived
 * metrics through updateDimensions, optionally reorders each section's items, and turns on stable
 * ids taken from each section. At bind time the section's row item count is adjusted for device
 * type and orientation. computeCellSize then fits a cell width and height to the stored width,
 * spacing, minimum cell width and maximum row height. refreshIfLandscape and refreshIfPortrait
 * recompute the metrics with the stored width and height swapped.
 */
package app.puzzle.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.metrics.Trace;

import java.util.Date;
import java.util.List;

import com.google.firebase.perf.FirebasePerformance;
import app.puzzles.CatalogItem;
import app.puzzles.PuzzleEntry;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

/**
 * Vertical list of puzzle sections, each shown as a horizontal row of puzzle items.
 */
public class PuzzleListVerticalAdapter extends RecyclerView.Adapter<PuzzleRowViewHolder> {

    private List<PuzzleEntry> sections;
    private PuzzleClickListener listener;
    /**
     * The last size passed to updateDimensions; it feeds both the cell width and maxRowHeight.
     */
    private int width = 0;
    /**
     * A zero in minCellWidth, horizontalSpacing, aspectRatio or titleBarHeight means the value is
     * not loaded yet; updateDimensions fills each one only while it is zero, so these keep their
     * first values across later size changes.
     */
    private int minCellWidth = 0;
    private int height = 0;
    private int horizontalSpacing = 0;
    private float aspectRatio = 0;
    private int titleBarHeight = 0;
    /**
     * The tallest cell computeCellSize accepts before it adds a column to shrink cells.
     */
    private int maxRowHeight = 0;
    private boolean isTablet = false;
    private boolean isPortrait = false;
    private Context context;

    public PuzzleListVerticalAdapter(List<PuzzleEntry> sections,
                                     SortOrder sortOrder,
                                     int width,
                                     int height,
                                     Context context,
                                     PuzzleClickListener listener) {
        this.sections = sections;
        this.context = context;
        this.listener = listener;
        // Must run before any bind, because computeCellSize reads every cached metric.
        updateDimensions(context, width, height);

        // With DEFAULT, no sort runs at construction, so sections keep the order they arrived in.
        if (sortOrder != SortOrder.DEFAULT) {
            applySortOrder(sortOrder);
        }

        // RecyclerView matches rows through getItemId, which returns each section's getStableId,
        // so those ids must differ between sections.
        setHasStableIds(true);
    }

    /*
     * Recomputes the layout metrics for the given size
     * */
    private void updateDimensions(Context context, int width, int height) {

        if (horizontalSpacing == 0) {
            // The cast truncates the dimension before doubling, so 7.5 px of padding becomes 7 and
            // then 14 px of spacing.
            this.horizontalSpacing = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) * 2;
        }

        if (aspectRatio == 0) {
            aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        }

        if (titleBarHeight == 0) {
            // isTablet is set only here, on the first call, and minCellWidth below reads it, so
            // this block must stay ahead of that one.
            isTablet = Utility.isTablet(context);
            this.titleBarHeight = (int) context.getResources().getDimension(isTablet? R.dimen.title_bar_custom_button_height_dp_tablet : R.dimen.title_bar_custom_button_height_dp_phone);
        }

        if (minCellWidth == 0) {
            minCellWidth = Utility.dpToPx(context, isTablet ? 125 : 115);
        }

        isPortrait = false;
        // Equal width and height count as not portrait.
        if (width < height) {
            isPortrait = true;
        }

        this.width = width;
        this.height = height;

        // Example: with height 1920 and a 150 px title bar, (1920 - 150) * 0.65 = 1150.5, which
        // truncates to 1150.
        maxRowHeight = (int)((this.height - titleBarHeight) * 0.65);
    }

    private void sortItemsCompletedLast() {
        try {
            // Each item's locked flag is first cleared and then set when areSubItemsOwned(true)
            // holds, so a flag left over from an earlier pass cannot survive; then each section
            // sorts itself. Any exception is reported and swallowed, which can leave later
            // sections unprocessed.
            long sortStart = new java.util.Date().getTime();
            //for each section, sort so that completed items are last
            for (PuzzleEntry thisSection : sections) {
                for (CatalogItem thisItem : thisSection.getItems()) {
                    thisItem.setLocked(false);
                    if (thisItem.areSubItemsOwned(true)) {
                        thisItem.setLocked(true);
                    }
                }
                thisSection.sortCompletedLast();
            }
            Utility.logInfo("PuzzleListVerticalAdapter", "sortDuration: " + (new Date().getTime() - sortStart));
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    private void sortItemsDefault() {
        for (PuzzleEntry thisSection : sections) {
            thisSection.sortDefault();
        }
    }

    /**
     * Width per cell is (width - (n + 1) * spacing) / n and height is width * aspectRatio.
     * Example: width 1080, spacing 20, n = 4 gives (1080 - 100) / 4 = 245 and, at a ratio of 0.75,
     * round(183.75) = 184. A cell at or under minCellWidth retries with one column fewer, and a
     * cell taller than maxRowHeight retries with one more. Only calls with recursions from 0 to 5
     * may recurse.
     */
    private int[] computeCellSize(int itemCount, int recursions) {
        int[] result = {0, 0};
        if (itemCount == 0) {
            // A count of zero is treated as one column so the division has a divisor.
            itemCount = 1;
        }

        // There are n + 1 gaps: one before each cell and one after the last.
        int halfPad = (itemCount + 1) * horizontalSpacing;
        result[0] = Math.round(((float) width - halfPad) / itemCount);
        result[1] = Math.round(result[0] * aspectRatio);

        if ((result[0] <= minCellWidth) && (itemCount > 1)  && (recursions <= 5)) {
            return computeCellSize(itemCount - 1, recursions + 1);
        }
        if ((result[1] > maxRowHeight) && (recursions <= 5)) {
            //if the cell height is too big for row height, then we want to increment the column to make the cells shorter
            return computeCellSize(itemCount + 1, recursions + 1);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(PuzzleRowViewHolder holder, final int position) {
        final PuzzleEntry thisSection = sections.get(position);
        int itemCount = thisSection.getRowItemCount();
        // Tablets get one extra cell in landscape. Phones get one fewer in portrait.
        if (isTablet) {
            if (!isPortrait) {
                itemCount += 1;
            }
        } else {
            if (isPortrait) {
                itemCount -= 1;
            }
        }

        int[] details = computeCellSize(itemCount, 0);
        // The holder receives the adjusted count, which it uses for prefetch and for the see-all
        // threshold.
        holder.bind(context, thisSection, details[0], details[1], itemCount,listener);
    }

    @Override
    public PuzzleRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without attaching it to a parent; RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.puzzle_list_row_layout, null);
        return new PuzzleRowViewHolder(view, this);
    }

    @Override
    public void onViewRecycled(final PuzzleRowViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the holder's pending-scroll flag before the holder is reused.
        holder.reset();
    }

    @Override
    public long getItemId(int position) {
        return sections.get(position).getStableId();
    }

    @Override
    public int getItemCount() {
        int totalCount = 0;
        // A null list reports zero rows instead of throwing.
        if (sections != null) {
            totalCount = sections.size();
        }
        return totalCount;
    }

    /**
     * Runs only when the stored size is portrait and recomputes with the stored width and height
     * swapped. Nothing here notifies RecyclerView, so the new sizes apply from the next bind.
     */
    public void refreshIfLandscape(Context context) {
        if (isPortrait) {
            int tempWidth = height;
            int tempHeight = width;
            updateDimensions(context, tempWidth, tempHeight);
        }
    }

    /**
     * The mirror of refreshIfLandscape: it swaps the stored width and height only when the stored
     * size is not portrait.
     */
    public void refreshIfPortrait(Context context) {
        if (!isPortrait) {
            int tempWidth = height;
            int tempHeight = width;
            updateDimensions(context, tempWidth, tempHeight);
        }
    }

    public void applySortOrder(SortOrder sortOrder) {
        try {
            // Only DEFAULT_COMPLETED_LAST has its own path, timed by a Firebase Performance trace.
            // Every other value, including ALPHABETICALLY and the popularity and newest orders,
            // falls through to sortItemsDefault.
            switch (sortOrder) {
                case DEFAULT_COMPLETED_LAST: {
                    Trace sortTrace = FirebasePerformance.getInstance().newTrace("ListSortCompletedLast");
                    sortTrace.start();
                    sortItemsCompletedLast();
                    sortTrace.stop();
                    break;
                }
                case DEFAULT:
                default: {
                    sortItemsDefault();
                    break;
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }
}
