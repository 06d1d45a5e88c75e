/*
 * Row holder for a coin-purchase list. bind fills a row from a CoinPurchaseItem with the
 * description text, an icon sized from theme dimensions, an optional price label and an optional
 * tag image, and it routes a click on the whole row to the CoinPurchaseListener. recycle clears
 * both images and the click listener, so the row keeps no bitmaps or old callback.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import styles.StyleAttrs;
import tek.games.net.jigsawpuzzle.R;

public class ShopItemHolder extends RecyclerView.ViewHolder {
    private Context context;
    private FrameLayout container;
    private LabelView coinCountView;
    private ImageView coinIcon;
    private LabelView priceTagView;
    private ImageView discountTagView;
    public ShopItemHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        container = itemView.findViewById(R.id.pnlItemHolder);
        coinCountView = itemView.findViewById(R.id.txtItemCoinCount);
        coinIcon = itemView.findViewById(R.id.imgItemCoinCount);
        priceTagView = itemView.findViewById(R.id.txtItemPriceTag);
        discountTagView = itemView.findViewById(R.id.imgItemDiscountTag);
    }
    public void recycle() {
        if (coinIcon != null) coinIcon.setImageBitmap(null);
        if (discountTagView != null) discountTagView.setImageBitmap(null);
        if (container != null) container.setOnClickListener(null);
    }
    public void bind(final CoinPurchaseItem item, final CoinPurchaseListener listener) {
        coinCountView.setText(item.getDescription());
        // Without a context the icon keeps its current layout size.
        if (context != null) {
            // icon size comes from the theme's puzzle_play style attributes
            TypedArray a = context.getTheme().obtainStyledAttributes(StyleAttrs.puzzle_play);
            int width = (int) a.getDimension(7, 0);
            int height = (int) a.getDimension(6, 0);
            a.recycle();
            // A zero dimension, which is the default when the attribute is missing, leaves the
            // layout params untouched. The params are only reassigned when they differ, which
            // avoids an extra layout request.
            if (width > 0 && height > 0) {
                ViewGroup.LayoutParams l = coinIcon.getLayoutParams();
                if (l.width != width || l.height != height) {
                    l.width = width;
                    l.height = height;
                    coinIcon.setLayoutParams(l);
                }
            }
        }
        coinIcon.setImageResource(item.getBonusCoins());
        // The price label uses GONE when the display name is null or empty, so it takes no space
        // in the row.
        if (item.getDisplayName() != null && item.getDisplayName().length() > 0) {
            priceTagView.setVisibility(View.VISIBLE);
            priceTagView.setText(item.getDisplayName());
        }
        else {
            priceTagView.setVisibility(View.GONE);
        }
        // A resource id of 0 means the item has no tag image.
        if (item.getIconResId() != 0) {
            discountTagView.setVisibility(View.VISIBLE);
            discountTagView.setImageResource(item.getIconResId());
        }
        else {
            discountTagView.setVisibility(View.GONE);
        }
        container.setOnClickListener(null);
        // The listener captures this bind's item, so a reused row reports the item most recently
        // bound to it; a null listener makes clicks do nothing.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPackageSelected(item);
                }
            }
        });
    }
}
