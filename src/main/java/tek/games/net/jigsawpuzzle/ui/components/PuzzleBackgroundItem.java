/*
 * Describes one board background choice, and at construction loads a downsampled thumbnail of its
 * image, sized for the selection row. The selected flag starts from comparing this image path with
 * the path currently in use. PuzzleBackgroundAdapter flips that flag later, and recycle frees the
 * bitmap.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;

import tek.games.net.jigsawpuzzle.R;
import app.util.Utility;

public class PuzzleBackgroundItem {

    private String imagePath;
    private String inventoryImagePath;
    private boolean selected = false;
    private boolean tiled;
    private Bitmap bitmap;


    public PuzzleBackgroundItem(Context context, String selectedBackgroundImagePath,
                                String inventoryImagePath, String imagePath, boolean tiled){
        try {
            this.inventoryImagePath = inventoryImagePath;
            this.imagePath = imagePath;
            this.tiled = tiled;
            // The comparison ignores case.
            selected = imagePath.equalsIgnoreCase(selectedBackgroundImagePath);
            int width = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_width_dp);
            int height = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_height_dp);
            int[] sampleSizes = Utility.getImageDimensions(context, imagePath, width, height);
            // The first value from getImageDimensions is multiplied by 4 and capped at 16: a value
            // of 2 gives 8, while 5 gives 20, which is cut to 16.
            int sampleSize = sampleSizes[0] * 4;
            bitmap = Utility.loadBitmapSampled(context, imagePath, sampleSize > 16 ? 16 : sampleSize, Bitmap.Config.ARGB_8888);
        }catch (Exception e){
            Utility.reportException(e);
        }
    }

    public void recycle(){
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getInventoryImagePath() {
        return inventoryImagePath;
    }

    public boolean isSelected(){
        return selected;
    }

    public boolean isTiled() {
        return tiled;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }
}
