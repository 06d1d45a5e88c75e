/*
 * Final link of the thumbnail-flip chain: after the second alternate image loads, it sets the
 * flipper's interval from the item's animate-thumbnail value and tags the flipper "CAN_FLIP",
 * which startFlipping requires.
 */
package app.puzzle.listitem;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class FlipStartCallback implements ResultCallback {
    final RandomImageCallback randomCallback;

    FlipStartCallback(RandomImageCallback randomCallback) {
        this.randomCallback = randomCallback;
    }//EOM

    @Override
    public void onResult(Object result) {
        //Turn on the flipping as a last step
        randomCallback.imageCallback.layout.thumbnailFlipper.setFlipInterval(randomCallback.imageCallback.item.getAnimateThumbnail());
        randomCallback.imageCallback.layout.thumbnailFlipper.setTag("CAN_FLIP");
    }//EOM
}//EOC
