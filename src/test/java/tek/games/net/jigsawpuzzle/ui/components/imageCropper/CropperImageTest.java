/*
 * Writes an 800x600 solid blue PNG to the cache directory and opens it through CropperImage with a
 * 400x300 request. The reported size must stay that of the source image. A centre crop is then
 * saved as JPEG, and only the saved file's bounds are decoded to check its pixel size.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropperImageTest {

    @Test
    public void cropOfKnownImageHasExpectedSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getCacheDir(), "source.png");
        Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(source)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CropperImage cropper = new CropperImage(context, Uri.fromFile(source), 400, 300);
        // decoded at a quarter (200 x 150: the pixel budget is the request's / 1.8), shown at the image's size
        assertEquals(800, cropper.getWidth());
        assertEquals(600, cropper.getHeight());

        File saved = new File(context.getCacheDir(), "crop.jpg");
        // The rect (200, 150)-(600, 450) is 400x300 in source pixels; at the quarter-per-side
        // decode it becomes 400 / 4 = 100 by 300 / 4 = 75, which the size check expects.
        assertTrue(cropper.cropAndSave(new Rect(200, 150, 600, 450), saved.getPath(), 1200, 90));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating the pixels.
        bounds.inJustDecodeBounds = true;
        byte[] bytes = Files.readAllBytes(saved.toPath());
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(75, bounds.outHeight);
    }
}
