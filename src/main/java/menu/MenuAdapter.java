/*
 * Binds a list of MenuItem values to rows inflated from menu_list_item_layout. Each row shows the
 * item's current text and icon, and a tap hands that same MenuItem object to the MenuCallback,
 * which reads its action. setItems and updateItems swap the whole list and redraw every row.
 */
package menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Rows of a popup menu: icon and text of each MenuItem; a tap hands the item to the callback.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuItemHolder> {

    /**
     * Not final, because setItems swaps it; a null list is allowed and shows no rows.
     */
    private ArrayList<MenuItem> items;
    private final Context context;
    private final MenuCallback callback;

    public MenuAdapter(ArrayList<MenuItem> items, Context context, MenuCallback callback) {
        this.items = items;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Replaces the items, so two-state items show their current state.
     */
    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
        // There is no per-item diff, so every visible row is rebound to pick up the new text and
        // icon.
        notifyDataSetChanged();
    }

    public void updateItems(ArrayList<MenuItem> items) {
        setItems(items);
    }

    @Override
    public MenuItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.menu_list_item_layout, parent, false);
        return new MenuItemHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuItemHolder holder, int position) {
        // Captured by the click listener, which is set again on every bind, so a recycled row
        // always reports the item it now shows.
        final MenuItem item = items.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.text.setText(item.getText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onMenuItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    static class MenuItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final LabelView text;

        MenuItemHolder(View itemView) {
            // The two views are looked up once per holder, not on every bind.
            super(itemView);
            icon = itemView.findViewById(R.id.menuItemIcon);
            text = itemView.findViewById(R.id.menuItemText);
        }
    }
}
