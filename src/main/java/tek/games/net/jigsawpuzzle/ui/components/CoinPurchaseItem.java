/*
 * Holds one coin package. The constructor fixes the catalogue data: product id, coin and bonus
 * counts, featured and visible flags, and a discount that is mapped to an icon. Store details such
 * as localized name, price and SkuDetails are added later by updateDetails. getDisplayName prefers
 * that localized name, and getStableId turns the product id into the adapter's row id.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import com.android.billingclient.api.SkuDetails;

import tek.games.net.jigsawpuzzle.R;

public class CoinPurchaseItem {

    private String productId;
    private String description;
    /**
     * These empty defaults make getDisplayName fall back to defaultName until updateDetails
     * supplies a localized name.
     */
    private String localizedDescription = "";
    private String localizedName = "";
    private String localizedPrice = "";
    private String defaultName;
    private int coins;
    private int bonusCoins;
    /**
     * Stays 0 when the discount matches none of the mapped values.
     */
    private int iconResId = 0;
    private boolean featured;
    private boolean visible;
    private boolean purchased = false;
    private SkuDetails skuDetails;

    public CoinPurchaseItem(String productId, String description, int coins,
                            boolean featured, int bonusCoins, int discount,
                            String defaultName, boolean visible) {
        this.productId = productId;
        this.description = description;
        this.coins = coins;
        this.featured = featured;
        this.bonusCoins = bonusCoins;
        this.defaultName = defaultName;
        this.visible = visible;
        // Only exact discounts of 10, 15, 20, 40 and 100 pick an icon, so a discount of 25 leaves
        // iconResId at 0.
        if (discount == 10) {
            iconResId = R.drawable.ic_discount_10_percent_white_48dp;
        }
        if (discount == 15) {
            iconResId = R.drawable.ic_discount_15_percent_white_48dp;
        }
        if (discount == 20) {
            iconResId = R.drawable.ic_discount_20_percent_white_48dp;
        }
        if (discount == 40) {
            iconResId = R.drawable.ic_sale_2_48dp;
        }
        if (discount == 100) {
            iconResId = R.drawable.ic_whatshot_white_48dp;
        }
    }

    /**
     * Replaces all five store-derived fields at once, so passing an empty name makes
     * getDisplayName use the default again.
     */
    public void updateDetails(String localizedDescription, String localizedPrice,
                              boolean purchased, String localizedName, SkuDetails details){
        this.localizedDescription = localizedDescription;
        this.localizedPrice = localizedPrice;
        this.purchased = purchased;
        this.localizedName = localizedName;
        this.skuDetails = details;
    }

    /**
     * For example, a localized name of "" or null returns defaultName, while any non-empty
     * localized name wins.
     */
    public String getDisplayName(){
        return getLocalizedName() != null && getLocalizedName().length() > 0 ?
                getLocalizedName() : getDefaultName();
    }

    public int getCoins() {
        return coins;
    }

    public int getBonusCoins() {
        return bonusCoins;
    }

    public String getDescription() {
        return description;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public String getProductId() {
        return productId;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * The String hash is widened to long, so items with equal productId get equal ids, which
     * CoinPurchaseAdapter reports from getItemId.
     */
    public long getStableId(){
        return productId.hashCode();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isPurchased() {
        return purchased;
    }
}
