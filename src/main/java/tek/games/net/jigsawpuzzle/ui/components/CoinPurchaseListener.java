/*
 * Single-method callback passed through CoinPurchaseAdapter to each row holder with its item.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface CoinPurchaseListener {
    void onPackageSelected(CoinPurchaseItem item);
}
