/*
 * Backs the board background picker. Holders call selectBackground on tap. That call stores the
 * chosen image path in app preferences, logs a click, moves the selected flag between items,
 * refreshes both rows and tells the dialog's listener. release frees every item's bitmap and drops
 * the list, after which the adapter reports zero rows.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import analytics.Analytics;
import dialogs.BoardBackgroundDialog;
import tek.games.net.jigsawpuzzle.R;
import app.util.AppPreferences;

public class PuzzleBackgroundAdapter extends RecyclerView.Adapter<PuzzleBackgroundViewHolder> {

    private ArrayList<PuzzleBackgroundItem> items;
    private Context context;
    private BoardBackgroundDialog.BackgroundSelectedListener listener;

    public PuzzleBackgroundAdapter(ArrayList<PuzzleBackgroundItem> items, Context context,
                                   BoardBackgroundDialog.BackgroundSelectedListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    private void trackClick(long value, String label){
        if(context != null){
            Analytics.getInstance(context).logEvent(label, value);
        }
    }

    /**
     * Matches the image path ignoring case and returns the first hit, or null when nothing
     * matches.
     */
    public PuzzleBackgroundItem findByImagePath(String path){
        for(int i = 0; i < items.size(); i++){
            if(path.equalsIgnoreCase(items.get(i).getImagePath())){
                return items.get(i);
            }
        }
        return null;
    }

    @Override
    public PuzzleBackgroundViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.puzzle_background_selection_row_layout, null);
        return new PuzzleBackgroundViewHolder(view, this);
    }

    public void selectBackground(PuzzleBackgroundItem item){
        int selected = -1;
        int unselected = -1;
        for(int i = 0; i < items.size(); i++){
            // Paths are compared ignoring case, the same way findByImagePath compares them.
            if(item.getImagePath().equalsIgnoreCase(items.get(i).getImagePath())){
                selected = i;
            }
            if(items.get(i).isSelected()){
                unselected = i;
            }
        }
        // Requires a matching path and an item that is already selected; otherwise no preference
        // is written and no listener is called. The preference is saved before the flags change.
        if(selected != -1 && unselected != -1){
            AppPreferences.getInstance(context).putString("board_background_image_path",
                    item.getImagePath());
            trackClick(50, "button_click");
            items.get(unselected).setSelected(false);
            notifyItemChanged(unselected);
            items.get(selected).setSelected(true);
            notifyItemChanged(selected);
            if(listener != null){
                listener.onBackgroundSelected(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Recycles each item's bitmap before clearing and nulling the list; getItemCount then returns
     * 0.
     */
    public void release(){
        if(items != null){
            for(int i = 0; i < items.size(); i++){
                items.get(i).recycle();
            }
            items.clear();
            items = null;
        }
    }

    @Override
    public void onBindViewHolder(PuzzleBackgroundViewHolder holder, int position) {
        holder.bind(items.get(position));
    }
}
