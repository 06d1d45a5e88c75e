/*
 * Shows the sort options and moves the selection between them. selectOrder, called from a row tap,
 * changes the flags, saves the choice to preferences, logs the click, redraws the two affected
 * rows and passes the order to the SortDialog listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import analytics.Analytics;
import app.puzzle.listitem.SortOrder;
import app.util.AppPreferences;
import dialogs.SortDialog;
import tek.games.net.jigsawpuzzle.R;

public class SortSelectionAdapter extends RecyclerView.Adapter<SortOptionViewHolder> {
    private ArrayList<SortOption> options;
    private Context context;
    private SortDialog.SortListener listener;
    public SortSelectionAdapter(ArrayList<SortOption> options, Context context,
                                SortDialog.SortListener listener) {
        this.options = options;
        this.context = context;
        this.listener = listener;
    }
    private void logEvent(long value, String name) {
        if (context != null) {
            Analytics.getInstance(context).logEvent(name, value);
        }
    }
    @Override
    public SortOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.section_sort_selection_row_layout, null);
        return new SortOptionViewHolder(itemView, this);
    }

    /**
     * Finds the last option whose order has the same label as order, and the last option currently
     * selected. Nothing happens when either is missing or both are the same row, so tapping the
     * selected option neither saves nor notifies. Example: with options 0 to 2 and 0 selected,
     * tapping 2 clears 0, sets 2 and refreshes rows 0 and 2.
     */
    public void selectOrder(SortOrder order) {
        int newIndex = -1;
        int oldIndex = -1;
        for (int i = 0; i < options.size(); i++) {
            if (order.hasSameLabel(options.get(i).getOrder())) {
                newIndex = i;
            }
            if (options.get(i).isSelected()) {
                oldIndex = i;
            }
        }
        if (newIndex != -1 && oldIndex != -1  && newIndex != oldIndex) {
            // The order is stored as order.toString() under sectionItemsSortOrder, so reading it
            // back depends on that string form.
            AppPreferences.getInstance(context).putString("sectionItemsSortOrder", order.toString());
            logEvent(50L, "button_click");
            options.get(oldIndex).setSelected(false);
            notifyItemChanged(oldIndex);

            options.get(newIndex).setSelected(true);
            notifyItemChanged(newIndex);
            if (listener != null) {
                listener.onOrderSelected(order);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (options != null) ? options.size() : 0;
    }
    @Override
    public void onBindViewHolder(SortOptionViewHolder holder, int position) {
        holder.bind(options.get(position));
    }
}
