/*
 * Shows a centered dialog that lists puzzle completion records in a vertical RecyclerView, with
 * the first and last action times shown above the list. The constructor sizes the window and binds
 * the views, but the list stays empty until showHistory builds an adapter and layout manager.
 * showHistory can be called again, and each call first releases the previous adapter. When the
 * base dialog reports a width change, the list's item layout switches between a narrow and a
 * regular row. Closing the dialog clears Glide's in-memory cache.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.puzzles.PuzzleRecord;
import challenges.HistoryAdapter;
import com.bumptech.glide.Glide;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class CompletionHistoryDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {

    private LabelView titleLabel, startDateLabel, endDateLabel;
    private CompositeButton closeButton;
    private RecyclerView historyList;
    private HistoryAdapter adapter;
    private LinearLayoutManager layoutManager;

    public CompletionHistoryDialog(Context context){
        super(context, R.layout.dialog_puzzle_completion_history, 250L, true, true, false, true);
        // Registered before initViews so that width changes are reported from the start.
        // onWidthChanged does nothing until showHistory has created the adapter.
        super.setWidthListener(this);
        initViews();
    }

    private void initViews(){
        // getDimension returns pixels as a float, and the cast truncates them to whole pixels.
        int listWidth = (int) getContext().getResources().getDimension(R.dimen.puzzle_history_dialog_list_width_dp);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = listWidth;
        getWindow().setAttributes(params);

        this.titleLabel = findViewById(R.id.lblDialogTitle);
        this.startDateLabel = findViewById(R.id.lblStartDate);
        this.endDateLabel = findViewById(R.id.lblEndDate);
        this.historyList = findViewById(R.id.puzzleHistoryList);
        this.closeButton = findViewById(R.id.btnClose);

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    @Override
    public void onWidthChanged(boolean revert) {

        // Before showHistory, or after disposeDialog, the adapter is null and width changes are
        // ignored.
        if(this.adapter != null && this.historyList != null){
            // revert true selects the narrow row layout, and false selects the regular one.
            if(revert){
                // The layout manager and adapter are detached before the item layout changes and
                // attached again afterwards, so that rows already on screen are created again with
                // the layout just chosen.
                this.historyList.setLayoutManager(null);
                this.historyList.setAdapter(null);
                this.adapter.setItemLayout(R.layout.puzzle_completion_history_item_narrow_layout);
                this.historyList.setLayoutManager(this.layoutManager);
                this.historyList.setAdapter(this.adapter);
            } else {
                this.historyList.setLayoutManager(null);
                this.historyList.setAdapter(null);
                this.adapter.setItemLayout(R.layout.puzzle_completion_history_item_layout);
                this.historyList.setLayoutManager(this.layoutManager);
                this.historyList.setAdapter(this.adapter);
            }
        }
    }

    @Override
    public void cancel() {
        // Calls super.dismiss instead of super.cancel, so cancelling and dismissing both end in
        // the same cleanup.
        super.dismiss();
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Glide.get(getContext()).clearMemory();
    }

    /**
     * Releases the current adapter and nulls it, so a second call does nothing and width changes
     * are ignored until the next showHistory.
     */
    public void disposeDialog() {

        if(this.adapter != null){
            this.adapter.release();
            this.adapter = null;
        }
    }

    /**
     * Needs the views bound by the constructor. The new layout manager is kept in a field so
     * onWidthChanged can reattach the same instance.
     */
    public void showHistory(List<PuzzleRecord> puzzleHistory, long firstActionDate, long lastActionDate) {
        disposeDialog();

        this.startDateLabel.setText(formatDate(firstActionDate));
        this.endDateLabel.setText(formatDate(lastActionDate));
        this.adapter = new HistoryAdapter(puzzleHistory, getContext());
        this.layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Tells the RecyclerView that adapter content changes do not alter its own size.
        this.historyList.setHasFixedSize(true);
        this.historyList.setLayoutManager(this.layoutManager);
        this.historyList.setAdapter(this.adapter);
    }


    private void closeDialog() {
        dismiss();
    }

    /**
     * Uses the pattern "dd MMM HH:mm" in the default locale and time zone: a two-digit day, an
     * abbreviated month name and 24-hour time, with no year.
     */
    private String formatDate(long millis){
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return formatter.format(millis);
    }
}
