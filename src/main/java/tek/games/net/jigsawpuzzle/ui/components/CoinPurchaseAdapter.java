/*
 * Feeds a RecyclerView with coin purchase rows. It keeps its own filtered copy of the visible
 * CoinPurchaseItem objects and inflates one row layout per holder. On bind it hands each holder
 * its item and the shared CoinPurchaseListener. Stable row ids come from each item's product id.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class CoinPurchaseAdapter extends RecyclerView.Adapter<ShopItemHolder> {

    /**
     * Owned copy that holds only the items whose isVisible() was true at the last updateItems
     * call; the caller's list itself is never stored.
     */
    private List<CoinPurchaseItem> items = new ArrayList<>();
    private Context context;
    private CoinPurchaseListener listener;

    public CoinPurchaseAdapter(List<CoinPurchaseItem> items, Context context, CoinPurchaseListener listener) {
        this.context = context;
        this.listener = listener;
        updateItems(items);
        // Stable ids let RecyclerView match rows by product id across updates instead of by
        // position.
        setHasStableIds(true);
    }

    @Override
    public ShopItemHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.coin_purchase_item_layout, null);
        return new ShopItemHolder(view, context);
    }

    @Override
    public void onViewRecycled(ShopItemHolder holder) {
        super.onViewRecycled(holder);
        // Forwards the recycle to the holder after the base class has handled it.
        holder.recycle();
    }

    public void updateItems(List<CoinPurchaseItem> items){
        // Clears and refilters, so a later call fully replaces the previous contents.
        this.items.clear();
        for (CoinPurchaseItem item : items) {
            if (item.isVisible()) {
                this.items.add(item);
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
    public long getItemId(int position) {
        return items.get(position).getStableId();
    }

    @Override
    public void onBindViewHolder(ShopItemHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }
}
