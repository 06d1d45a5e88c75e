/*
 * Backs a language picker list. Each row holder calls selectLanguage on click, which moves the
 * selected flag from the current item to the clicked one. It then refreshes both rows, logs an
 * analytics event and forwards the choice to the dialog's listener. The adapter changes the
 * caller's list directly, so the selection changes are visible to whoever built it.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import analytics.Analytics;
import dialogs.LanguageSelectionDialog;
import tek.games.net.jigsawpuzzle.R;

public class LanguageSelectionAdapter extends RecyclerView.Adapter<LanguageViewHolder> {

    private ArrayList<LanguageItem> items;
    private Context context;
    private LanguageSelectionDialog.LanguageSelectedListener listener;

    public LanguageSelectionAdapter(ArrayList<LanguageItem> items, Context context,
                                    LanguageSelectionDialog.LanguageSelectedListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Logging is skipped when no context was given.
     */
    private void trackClick(long value, String label){
        if(context != null){
            Analytics.getInstance(context).logEvent(label, value);
        }
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_language_selection_row_layout, null);
        return new LanguageViewHolder(view, this);
    }

    public void selectLanguage(LanguageItem item){
        // Both indices start at -1, meaning not found; if several items are marked selected, the
        // last one becomes the one unselected.
        int selected = -1;
        int unselected = -1;
        for(int i = 0; i < items.size(); i++){
            if(item.getCode().equalsIgnoreCase(items.get(i).getCode())){
                selected = i;
            }
            if(items.get(i).isSelected()){
                unselected = i;
            }
        }
        // Nothing happens unless a code matches, ignoring case, and some item is already selected.
        // Clicking the current language gives equal indices, so that row is cleared and then set
        // again, and the listener still fires.
        if(selected != -1 && unselected != -1){
            trackClick(50, "button_click");
            items.get(unselected).setSelected(false);
            notifyItemChanged(unselected);
            items.get(selected).setSelected(true);
            notifyItemChanged(selected);
            if(listener != null){
                listener.onLanguageSelected(item);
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

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        holder.bind(items.get(position));
    }
}
