/*
 * Shows each PuzzleEntry section as a full grid page drawn by PuzzleSectionViewHolder. Metrics
 * come from the configuration's orientation, the tablet flag, dimension resources and the
 * available width passed in, and onConfigurationChanged recomputes them. On bind, computeLayout
 * turns the section's item count into a column count, item size and margin, which the holder uses
 * for its GridLayoutManager and item decoration. The section list can be swapped through
 * setSections and read by position through getSection.
 */
package app.puzzle.listitem;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.puzzles.PuzzleEntry;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleSectionAdapter extends RecyclerView.Adapter<PuzzleSectionViewHolder> {

    private List<PuzzleEntry> sections;
    private PuzzleClickListener listener;
    private PuzzleSectionViewHolder.SectionScrollListener sectionScrollListener;
    private boolean isLandscape = false;
    private boolean isTablet = false;
    private int availableWidth = 0;
    private int itemSpacing = 0;
    private int minItemWidth = 0;
    private float aspectRatio = 0;
    private int itemMargin = 0;
    private Context context;

    public PuzzleSectionAdapter(Context context,
                                List<PuzzleEntry> sections,
                                int availableWidth,
                                PuzzleClickListener listener,
                                PuzzleSectionViewHolder.SectionScrollListener sectionScrollListener) {
        this.sections = sections;
        this.context = context;
        this.listener = listener;
        this.sectionScrollListener = sectionScrollListener;
        updateDimensions(context, availableWidth);
        setHasStableIds(true);
    }

    /**
     * Example: on a tablet in landscape with 10 items, the grid starts at 5 columns. With an
     * available width of 2000 and spacing of 20, the width is (2000 - 100) / 5 = 380. If the
     * minimum width is 420, the loop drops to 4 columns: (2000 - 80) / 4 = 480. The height is then
     * 480 * aspectRatio.
     */
    private int[] computeLayout(int itemCount) {
        //result = {columns, item width, item height, item margin}
        int[] result = {0, 0, 0, 0};
        int initColumnCount = itemCount > 12 ? 6 : 5;
        int altInitColumnCount = itemCount > 8 ? 5 : 4;
        int phoneColumnCount = itemCount > 12 ? 4 : 3;

        int columns = 0;
        //calculate initial column count
        if (isLandscape) {
            columns = isTablet ? initColumnCount : altInitColumnCount;
        } else {
            columns = isTablet ? phoneColumnCount : 2;
        }
        int minItemCount = 4;
        if (isLandscape) {
            minItemCount = isTablet ? 5 : 4;
        } else {
            minItemCount = isTablet ? 3 : 2;
        }
        //revise column count based on item count (in case there are not enough items to fill the row)
        if (columns > itemCount) {
            columns = Math.max(itemCount, minItemCount);
        }
        //calculate item width & height
        int width = Math.round(((float) availableWidth - columns * itemSpacing) / columns);
        //check minimum width
        while (width < minItemWidth && columns > 2) {
            columns--;
            //recalculate width
            width = Math.round(((float) availableWidth - columns * itemSpacing) / columns);
        }
        int height = Math.round(width * aspectRatio);
        result[0] = columns;
        result[1] = width;
        result[2] = height;
        // The margin is passed through for the holder's item decoration.
        result[3] = itemMargin;
        return result;
    }

    /*
     * Recomputes the layout metrics for the given width
     * */
    private void updateDimensions(Context context, int availableWidth) {
        // Orientation comes from the configuration, not from the width passed in; any value other
        // than landscape counts as portrait.
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        isTablet = Utility.isTablet(context);
        aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        itemMargin = Utility.dpToPx(context, 2);
        // The sum is doubled before truncation. Example: a 2 px margin and 7.5 px of padding give
        // 19 px.
        itemSpacing = (int) ((itemMargin + context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp)) * 2);
        minItemWidth = Utility.dpToPx(context, isTablet ? 140: 130);
        this.availableWidth = availableWidth;
        // 10 dp is held back from the width that columns share.
        this.availableWidth = availableWidth - Utility.dpToPx(context, 10);
    }

    @Override
    public void onBindViewHolder(PuzzleSectionViewHolder holder, final int position) {
        final PuzzleEntry thisSection = sections.get(position);
        int itemCount = thisSection.getItems().size();
        // The holder drops items with two call-to-action values from this section; here the count
        // used for layout is reduced by 2.
        if (thisSection.getId().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
            itemCount -= 2;
        }
        //0 = init columnCount, 1 = init itemWidth, 2 = init height, 3 = itemMargin
        int[] details = computeLayout(itemCount);
        holder.bind(context, thisSection, details, listener);
    }

    @Override
    public PuzzleSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated against the parent without attaching it, so the parent's layout
        // params apply.
        View view = LayoutInflater.from(context).inflate(R.layout.puzzle_list_tab_layout, parent, false);
        return new PuzzleSectionViewHolder(view, sectionScrollListener);
    }

    @Override
    public void onViewRecycled(final PuzzleSectionViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the holder's pending-scroll flag before reuse.
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        int totalCount = 0;
        if (sections != null) {
            totalCount = sections.size();
        }
        return totalCount;
    }

    @Override
    public long getItemId(int position) {
        return sections.get(position).getStableId();
    }

    public void setSections(List<PuzzleEntry> sections) {
        // Nothing is notified here; the caller must tell RecyclerView the data changed.
        this.sections = sections;
    }

    public void onConfigurationChanged(Context context, int availableWidth) {
        // Only recomputes metrics; sizes change on the next bind.
        updateDimensions(context, availableWidth);
    }

    public PuzzleEntry getSection(int position) {
        return sections.get(position);
    }
}
