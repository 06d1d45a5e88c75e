/*
 * Runs after the primary thumbnail has loaded. It saves the overlay colour found during that load
 * to the data cache under the item's uuid, so later binds can reuse it. When flipping applies, it
 * starts the chain that fills the alternate views: the last sub-item goes into the first
 * alternate, and RandomImageCallback then takes over for the second.
 */
package app.puzzle.listitem;

import app.puzzles.CatalogItem;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import app.util.DataCache;

class ImageLoadedCallback implements ResultCallback {
    final CatalogItem item;
    final boolean animated;
    final PuzzleListItemLayout.ItemListener listener;
    final PuzzleListItemLayout layout;

    ImageLoadedCallback(PuzzleListItemLayout layout, CatalogItem item, boolean animated, PuzzleListItemLayout.ItemListener listener) {
        this.layout = layout;
        this.item = item;
        this.animated = animated;
        this.listener = listener;
    }//EOM

    @Override
    public void onResult(Object result) {
        //Persist the extracted overlay color
        DataCache.getInstance(this.layout.context).setOverlayColor(item.getUuid(), this.layout.overlayColor);
        //Trigger additional queries only if the thumbnail flipping is enabled...
        int subItemsCount = (item.getSubItems() == null) ? 0 : item.getSubItems().size();
        // Flipping needs more than one sub-item, since RandomImageCallback draws from
        // nextInt(count - 1). The item must also animate its thumbnail, the layout's canFlip must
        // be set, and the first alternate view must exist; otherwise nothing more loads and the
        // flipper is never tagged.
        if ((subItemsCount > 1) && item.isAnimateThumbnail() && this.layout.canFlip && (this.layout.thumbnailAlt1 != null)) {
            //Put the last sub-item as the first alternate thumbnail
            CatalogItem resolvedItem = (CatalogItem) item.getSubItems().get(subItemsCount - 1);
            String imageUrl = resolvedItem.resolveImagePath(this.layout.context, false, false);
            this.layout.loadThumbnail(this.layout.thumbnailAlt1, imageUrl, false, false, resolvedItem.resolveMystery(), false, this.animated, this.listener, new RandomImageCallback(this));
        }
    }//EOM
}//EOC
