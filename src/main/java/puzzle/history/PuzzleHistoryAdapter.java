/*
 * Feeds a RecyclerView with puzzle history rows: onCreateViewHolder inflates and sizes a holder,
 * onBindViewHolder hands it the record at its position with the current size and listener, and
 * recycling strips its handlers and image. The record list is kept by reference. Stable ids come
 * from each record's getId, so records should have distinct ids.
 */
package puzzle.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.puzzles.PuzzleRecord;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleHistoryAdapter extends RecyclerView.Adapter<PuzzleHistoryViewHolder>
{
    private List<PuzzleRecord> items = new ArrayList<PuzzleRecord>();
    private Context context;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private PuzzleHistoryListener listener;

    public PuzzleHistoryAdapter(List<PuzzleRecord> puzzlePieces, int paramItemWidth, int paramItemHeight, Context paramContext, PuzzleHistoryListener paramListener) {
        this.context = paramContext;
        this.itemWidth = paramItemWidth;
        this.itemHeight = paramItemHeight;
        this.listener = paramListener;
        items = puzzlePieces;
        setHasStableIds(true);
    }

    @Override
    public PuzzleHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout root's layout_* attributes, and the holder
        // sets its child sizes itself.
        View v = LayoutInflater.from(context).inflate(R.layout.puzzle_history_item_layout, null);
        return new PuzzleHistoryViewHolder(v, context, itemWidth, itemHeight);
    }

    @Override
    public void onViewRecycled(PuzzleHistoryViewHolder holder)
    {
        super.onViewRecycled(holder);

        // Clearing here stops a reused row from firing the old record's callbacks or showing its
        // image.
        holder.clearListeners();
    }

    /**
     * Only later binds use the new size, and only for the thumbnail request. Holders already
     * created keep their panel sizes, and nothing here notifies the list.
     */
    public void setItemSize(int paramItemWidth, int paramItemHeight) {
        this.itemWidth = paramItemWidth;
        this.itemHeight = paramItemHeight;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public void setItems(List<PuzzleRecord> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(PuzzleHistoryViewHolder holder, int position) {
        holder.bindItem(items.get(position), itemWidth, itemHeight, listener);
    }
}
