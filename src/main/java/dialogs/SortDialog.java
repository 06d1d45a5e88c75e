package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.puzzle.listitem.SortOrder;
import app.util.AppPreferences;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.SortOption;
import tek.games.net.jigsawpuzzle.ui.components.SortSelectionAdapter;

/**
 * Radio list of the orders the home list can sort its sections' items by. The adapter saves the
 * pick under "sectionItemsSortOrder" and reports it through SortListener.
 */
public class SortDialog extends SlideDownDialog {

    private SortListener listener;

    public interface SortListener {
        void onOrderSelected(SortOrder order);
    }

    public SortDialog(Context context, SortListener listener) {
        super(context,
                R.layout.dialog_section_sort_selection,
                250,
                true,
                false,
                false,
                true
        );
        this.listener = listener;
        setupList();
    }

    /**
     * The saved order, stored as the enum name; when nothing (or nothing valid) is saved, the app's
     * default for "completed items last".
     */
    public static SortOrder getSavedOrder(Context context) {
        SortOrder defaultOrder = Utility.isSortByCompletedDefault() ? SortOrder.DEFAULT_COMPLETED_LAST : SortOrder.DEFAULT;
        try {
            return SortOrder.valueOf(AppPreferences.getInstance(context).getString("sectionItemsSortOrder", defaultOrder.toString()));
        } catch (Exception e) {
            return defaultOrder;
        }
    }

    private void setupList() {
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        getWindow().setAttributes(wmlp);

        SortOrder current = getSavedOrder(getContext());
        ArrayList<SortOption> options = new ArrayList<>();
        options.add(new SortOption(current, SortOrder.DEFAULT, R.string.sort_order_default));
        options.add(new SortOption(current, SortOrder.DEFAULT_COMPLETED_LAST, R.string.sort_order_completed_last));

        RecyclerView sortList = findViewById(R.id.sortSelectionList);
        sortList.setHasFixedSize(true);
        sortList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        sortList.setAdapter(new SortSelectionAdapter(options, getContext(), new SortListener() {
            @Override
            public void onOrderSelected(SortOrder order) {
                // the pack screen sorts its puzzles by this setting
                AppPreferences.getInstance(getContext()).putString("sortItemsByCompletedLast", String.valueOf(order == SortOrder.DEFAULT_COMPLETED_LAST));
                if (listener != null) {
                    listener.onOrderSelected(order);
                }
                dismiss();
            }
        }));
    }
}
