/*
 * Returns a bitmap the size of the source: a low-resolution copy scaled back up, made mutable if
 * needed, with a gold stroked rectangle drawn just inside its edges.
 */
package app.puzzle.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import tek.games.net.jigsawpuzzle.R;

/**
 * Hides a picture (mystery puzzles, framed packs): a blurred copy inside a gold frame.
 */
public class BitmapFrameUtils {

    public static Bitmap createFramedBlur(Context context, Bitmap source) {
        // A null or recycled source is returned as it is.
        if ((source == null) || source.isRecycled()) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // Blur by shrinking to an eighth and scaling back up with filtering.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, width / 8), Math.max(1, height / 8), true);
        Bitmap result = Bitmap.createScaledBitmap(small, width, height, true);
        if (!result.isMutable()) {
            // Canvas needs a mutable bitmap.
            result = result.copy(Bitmap.Config.ARGB_8888, true);
        }
        // The scaled copy may be the source itself (a 1x1 source scales to 1x1), so it is recycled
        // only when it is neither the source nor the result.
        if ((small != result) && (small != source)) {
            small.recycle();
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // For example, 400x300 gives a frame of 15 px; 30x30 gives 1, raised to 2.
        int frame = Math.max(2, Math.min(width, height) / 20);
        paint.setStrokeWidth(frame);
        paint.setColor((context != null) ? context.getResources().getColor(R.color.colorGold) : Color.YELLOW);
        // The rectangle is inset by half the stroke, so the stroke centred on it stays inside the
        // bitmap.
        canvas.drawRect(new Rect(frame / 2, frame / 2, width - frame / 2, height - frame / 2), paint);
        return result;
    }
}
