/*
 * Middle link of the flip chain, run after the first alternate thumbnail loads. It picks a random
 * sub-item and loads its image into the second alternate view at low priority. It passes a
 * FlipStartCallback so the flipper is tagged as ready only after that image arrives.
 */
package app.puzzle.listitem;

import android.widget.ImageView;

import app.puzzles.CatalogItem;
import java.util.Random;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class RandomImageCallback implements ResultCallback {
    final ImageLoadedCallback imageCallback;

    RandomImageCallback(ImageLoadedCallback imageCallback) {
        this.imageCallback = imageCallback;
    }//EOM

    @Override
    public void onResult(Object result) {
        int subItemsCount = imageCallback.item.getSubItems().size();
        //Pick a random sub-item other than the last one
        CatalogItem resolvedItem = (CatalogItem) imageCallback.item.getSubItems().get(new Random().nextInt((subItemsCount - 1)));
        String imageUrl = resolvedItem.resolveImagePath(imageCallback.layout.context, false, false);
        PuzzleListItemLayout layout = imageCallback.layout;
        ImageView alternateView = layout.thumbnailAlt2;
        //Trigger image load...and then allow flipping
        layout.loadThumbnail(alternateView, imageUrl, false, false, resolvedItem.resolveMystery(), false, imageCallback.animated, imageCallback.listener, new FlipStartCallback(this));
    }//EOM
}//EOC
