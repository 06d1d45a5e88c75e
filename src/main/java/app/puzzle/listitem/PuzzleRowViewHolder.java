/*
 * Fills one row of the vertical list: a title bar with an optional icon, an optional see-all panel
 * and a horizontal RecyclerView of thumbnails. PuzzleListVerticalAdapter creates the holder and
 * calls bind with a precomputed cell size and visible item count. bind resolves the title and icon
 * from resource names when they match and decides from the section id and item count whether the
 * see-all panel shows. It then installs a fresh PuzzleListAdapter wrapped in fade and scale
 * animation adapters. highlightRandomVisible and findThumbnailHolder look up thumbnail holders
 * only among the positions the horizontal layout manager currently shows.
 */
package app.puzzle.listitem;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.security.SecureRandom;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;

import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PuzzleRowViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout titlePanel;
    private ImageView titleIcon;
    private LabelView titleLabel;
    private LinearLayout seeAllPanel;
    private LabelView seeAllLabel;
    private LinearLayout sortSectionPanel;
    private RecyclerView itemList;
    private PuzzleListAdapter thumbnailAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set when a random highlight is accepted by a thumbnail, and cleared by reset when the holder
     * is recycled.
     */
    private boolean scrollPending = false;

    public PuzzleRowViewHolder(View itemView, final PuzzleListVerticalAdapter owningAdapter) {
        super(itemView);

        titlePanel = itemView.findViewById(R.id.pnlRowTitle);
        titleIcon = itemView.findViewById(R.id.imgRowTitle);
        titleLabel = itemView.findViewById(R.id.txtRowTitle);
        seeAllPanel = itemView.findViewById(R.id.pnlRowSeeAll);
        seeAllLabel = itemView.findViewById(R.id.txtRowSeeAll);
        sortSectionPanel = itemView.findViewById(R.id.pnlSortSectionItems);
        itemList = itemView.findViewById(R.id.lstHorizontalRow);
        // The layout manager is created once per holder and kept across binds; only the adapter
        // changes per bind.
        layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setItemPrefetchEnabled(true);
        itemList.setLayoutManager(layoutManager);
        itemList.setHasFixedSize(true);

        scrollPending = false;
    }

    /**
     * Draws one random visible position per visible slot and stops at the first thumbnail whose
     * handleTouch returns true. Draws can repeat, so some visible thumbnails may never be tried.
     * Example: if positions 2 through 5 are visible, up to four draws each land in 2..5.
     */
    public void highlightRandomVisible(int touchPosition) {
        try {
            if ((layoutManager != null) && (itemList != null)) {
                int firstPos = layoutManager.findFirstVisibleItemPosition();
                int lastPos = layoutManager.findLastVisibleItemPosition();
                int randomPos = 0;
                PuzzleViewHolder thisVH;
                RecyclerView.ViewHolder thisRowVH;
                SecureRandom rand = new SecureRandom();
                for (int i=firstPos; i <= lastPos; i++) {
                    // nextInt(last - first + 1) + first yields a value from first to last
                    // inclusive.
                    randomPos = rand.nextInt(lastPos - firstPos + 1) + firstPos;
                    thisRowVH = itemList.findViewHolderForAdapterPosition(randomPos);
                    if (thisRowVH instanceof PuzzleViewHolder) {
                        thisVH = (PuzzleViewHolder)thisRowVH;
                        if (thisVH.handleTouch(touchPosition, randomPos)) {
                            scrollPending = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    public PuzzleViewHolder findThumbnailHolder(int position) {
        PuzzleViewHolder result = null;
        try {
            // Positions outside the visible range return null even if a holder for them is still
            // cached.
            if ((layoutManager != null) && (itemList != null) && (position > -1) && (layoutManager.findFirstVisibleItemPosition() <= position) && (layoutManager.findLastVisibleItemPosition() >= position)) {
                RecyclerView.ViewHolder thisRowVH = itemList.findViewHolderForAdapterPosition(position);
                if (thisRowVH instanceof PuzzleViewHolder) {
                    result = (PuzzleViewHolder) thisRowVH;
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return result;
    }

    public void bind(Context context, final PuzzleEntry thisSection, int initItemWidth, int initItemHeight, int itemCount, final PuzzleClickListener listener) {
        // A positive id is taken as a matching string resource; otherwise the title is shown as
        // raw text.
        int textId = Utility.getStringResourceId(context, thisSection.getTitle());
        if (textId > 0) {
            titleLabel.setText(textId);
        } else {
            titleLabel.setText(thisSection.getTitle());
        }

        // The icon is hidden when no drawable matches the section's icon name.
        int iconId = Utility.getDrawableResourceId(context, thisSection.getIconName());
        if (iconId > 0) {
            titleIcon.setImageResource(iconId);
            titleIcon.setVisibility(View.VISIBLE);
        } else {
            titleIcon.setVisibility(View.GONE);
        }

        if (thisSection.isTitleVisible()) {
            titlePanel.setVisibility(View.VISIBLE);
        } else {
            titlePanel.setVisibility(View.GONE);
        }

        int listCount = thisSection.getItems().size();
        String sectionId = thisSection.getId();
        // This row never shows the sort panel.
        sortSectionPanel.setVisibility(View.GONE);

        // The row counts as fitting when it has at most itemCount + 1 items. Example: with
        // itemCount 4, five items fit, and only the history section then gets a panel, labelled
        // with the history text. Six items take the overflow branch.
        if ((listCount == 0) || (listCount <= (itemCount + 1))) {
            if ((listCount > 0) && sectionId.equalsIgnoreCase(PlayerProfile.HISTORY_SECTION_UUID)) {
                seeAllLabel.setText(R.string.puzzle_history);
                seeAllPanel.setVisibility(View.VISIBLE);
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dispatchSectionClick(thisSection, listener);
                    }
                });
            } else {
                seeAllPanel.setVisibility(View.GONE);
            }
        } else {
            // In the overflow branch, the section with this literal id never shows the panel. The
            // history section always shows the history label. The other literal id hides the panel
            // at two items or fewer. Every other section shows view all.
            if ((listCount > 0) && sectionId.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
                seeAllPanel.setVisibility(View.GONE);
            } else if (sectionId.equalsIgnoreCase(PlayerProfile.HISTORY_SECTION_UUID)) {
                seeAllLabel.setText(R.string.puzzle_history);
                seeAllPanel.setVisibility(View.VISIBLE);
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dispatchSectionClick(thisSection, listener);
                    }
                });
            } else if (sectionId.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") && (listCount <= 2)) {
                seeAllPanel.setVisibility(View.GONE);
            } else {
                seeAllLabel.setText(R.string.view_all);
                seeAllPanel.setVisibility(View.VISIBLE);
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dispatchSectionClick(thisSection, listener);
                    }
                });
            }
        }

        // Prefetches one thumbnail beyond the visible count.
        layoutManager.setInitialPrefetchItemCount(itemCount + 1);
        // A new adapter is built on every bind, so the previous section's thumbnails are dropped.
        thumbnailAdapter = new PuzzleListAdapter(thisSection.getItems(), initItemWidth, initItemHeight, true, context, listener);
        // The scale adapter wraps the fade adapter: a 500 ms fade and a 300 ms scale up from 0.96.
        // setFirstOnly(false) replays the animation on every bind, not only on first appearance.
        AnimationAdapter animAdapter = new AlphaInAnimationAdapter(thumbnailAdapter);
        animAdapter.setDuration(500);
        animAdapter.setFirstOnly(false);
        AnimationAdapter scaleAdapter = new ScaleInAnimationAdapter(animAdapter, 0.96f);
        scaleAdapter.setDuration(300);
        scaleAdapter.setFirstOnly(false);
        itemList.setAdapter(scaleAdapter);
    }

    /**
     * Section-level clicks pass the whole section to onPuzzleInfo; a null listener makes the click
     * do nothing.
     */
    private void dispatchSectionClick(final PuzzleEntry thisSection, final PuzzleClickListener listener) {
        if (listener != null) {
            listener.onPuzzleInfo(thisSection);
        }
    }

    public void reset() {
        scrollPending = false;
    }
}
