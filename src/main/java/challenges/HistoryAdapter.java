/*
 * Shows a list of PuzzleRecord rows. The layout for new rows comes from setItemLayout.
 * onBindViewHolder formats each record's date, counts and duration, and loads the thumbnail with
 * Glide. onViewRecycled clears that load. release swaps in an empty list and refreshes, leaving
 * the view with no rows.
 */
package challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.puzzles.PuzzleRecord;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Rows of the records a challenge counted: thumbnail, date, pieces, coins, stars and time. The row
 * layout is chosen by CompletionHistoryDialog (normal or narrow).
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RecordViewHolder> {

    /**
     * Never null: a null constructor argument keeps this empty list. A non-null list is stored as
     * passed.
     */
    private List<PuzzleRecord> items = new ArrayList<>();
    private Context context;
    /**
     * A new layout reaches only holders created after the change. Rows already created keep the
     * old one.
     */
    private int itemLayout = R.layout.puzzle_completion_history_item_layout;

    public HistoryAdapter(List<PuzzleRecord> items, Context context) {
        this.context = context;
        if (items != null) {
            this.items = items;
        }
    }

    public void setItemLayout(int layoutResId) {
        this.itemLayout = layoutResId;
    }

    public void release() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(itemLayout, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        PuzzleRecord record = items.get(position);
        // Formats in the device locale, for example "05 Mar 14:07". A new formatter is made on
        // each bind.
        holder.dateLabel.setText(new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(record.getDate()));
        holder.piecesLabel.setText(String.valueOf(record.getPieceCount()));
        holder.coinsLabel.setText(String.valueOf(record.getCoins()));
        holder.starsLabel.setText(String.valueOf(record.getStars()));
        long seconds = record.getDuration();
        // For example, 3725 seconds gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, so
        // "01:02:05". Hours do not wrap, so 100 hours prints "100". Locale.US keeps the digits
        // ASCII.
        holder.durationLabel.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
        holder.rotationIcon.setImageResource(record.isRotationEnabled()
                ? R.drawable.ic_rotating_piece_alt_white_48dp : R.drawable.ic_none_rotating_piece_alt_white_48dp);
        Glide.with(context).load(record.getImagePath(context)).into(holder.thumbnail);
    }

    @Override
    public void onViewRecycled(@NonNull RecordViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels the thumbnail load for this view, so a reused row does not show the previous
        // record's image.
        Glide.clear(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every layout given to setItemLayout needs all these ids. A missing id leaves its field null,
     * and onBindViewHolder then fails on it.
     */
    static class RecordViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView rotationIcon;
        final LabelView dateLabel;
        final LabelView piecesLabel;
        final LabelView coinsLabel;
        final LabelView starsLabel;
        final LabelView durationLabel;

        RecordViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imgPuzzlePreview);
            rotationIcon = itemView.findViewById(R.id.imgPieceRotation);
            dateLabel = itemView.findViewById(R.id.lblTitle);
            piecesLabel = itemView.findViewById(R.id.lblPuzzleSize);
            coinsLabel = itemView.findViewById(R.id.lblGameCoins);
            starsLabel = itemView.findViewById(R.id.lblGameStars);
            durationLabel = itemView.findViewById(R.id.lblGameDuration);
        }
    }
}
