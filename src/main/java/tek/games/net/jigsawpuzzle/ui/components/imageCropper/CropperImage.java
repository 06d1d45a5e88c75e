/*
 * Loads an image from a Uri into a bitmap and drawable, and edits it for a cropper: horizontal and
 * vertical flips, quarter turns, and a crop that is shrunk when too large and written to a file.
 * Alongside the bitmap it keeps a logical width and height, the space the crop frame works in,
 * which may be larger than the bitmap's pixels. cropAndSave maps a crop rectangle from that
 * logical space onto real bitmap pixels. Loading happens in the constructor, and a failed load
 * leaves bitmap and drawable null, which isInvalid reports.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.util.Utility;

public class CropperImage {


	private Context context ;
	private Bitmap bitmap ;
	private Drawable drawable;
	private Uri uri;
	/**
	 * Logical size used for crop coordinates and returned by the getters; it can exceed the
	 * bitmap's pixel size.
	 */
	private int height;
	private int width;
	/**
	 * Minimum logical size; loadImage and cropAndSave scale width and height up so that both reach
	 * these.
	 */
	private int reqWidth;
	private int reqHeight;

	protected CropperImage(
			Context context,
			Uri uri,
			int reqWidth,
			int reqHeight) {
		this.context = context;
		this.bitmap = null;
		this.drawable = null;
		this.uri = uri;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		loadImage();
	}

	/**
	 * Any exception is reported and leaves bitmap and drawable null, so isInvalid returns true
	 * afterwards.
	 */
	private void loadImage(){
		try{
			int [] result = Utility.getUriImageDimensions(
					context,
					uri,
					reqWidth,
					reqHeight);
			// The logical size is result[0] times result[1] and result[2], taken before result[0]
			// is changed below.
			width = result[0] * result[1];
			height = result[0] * result[2];
			int bmpSize = Utility.calculateSampleSizeForPixels(
					result[1],
					result[2],
					reqWidth,
					reqHeight,
					1.8f);
			// result[0] is multiplied by the sample size only when that is above 1, and is then
			// passed to loadUriBitmap.
			if(bmpSize > 1){
				result[0] = result[0] * bmpSize;
			}
			// Scale by the larger ratio so that both sides reach the minimum: 500x300 with 800x600
			// required gives max(1.6, 2.0) = 2, so 1000x600.
			if(width < reqWidth || height < reqHeight){
				float scale = Math.max(
						((float)(reqWidth) / ((float)width)),
						((float)(reqHeight) / ((float)height)));
				width = (int) (scale * width);
				height = (int) (scale * height);
			}
			bitmap = Utility.loadUriBitmap(
					context,
					uri,
					result[0],
					Bitmap.Config.ARGB_8888);
			drawable = new BitmapDrawable(context.getResources(), bitmap);
		}catch(Exception e){
			if(uri != null && uri.toString() != null){
				Utility.logDebug("CropperImage", uri.toString());
			}
			Utility.reportException(e);
		}
	}

	/**
	 * Crops using cropRect in the logical space and shrinks the result when it is well over the
	 * limit. It then saves it and returns saveBitmapToFile's result, or false on any exception.
	 * The crop replaces the held bitmap, so later flips, rotations and crops work on it.
	 */
	protected boolean cropAndSave(
			Rect cropRect,
			String savePath,
			int maxHeight,
			int quality){

		boolean saved = false;

		try{
			// The width limit follows the requested aspect: maxHeight 1200 with 800x600 required
			// gives 1600. If reqWidth still exceeds it, the requested size itself becomes the
			// limit.
			int maxWidth = Math.round(
					maxHeight * ((float)(reqWidth) / ((float)(reqHeight))));
			if(reqWidth > maxWidth){
				maxWidth = reqWidth;
				maxHeight = reqHeight;
			}
			Rect trueCropRect = new Rect(cropRect);
			if((width > bitmap.getWidth()) ||
				(height > bitmap.getHeight())){

				// the drawable size and the original image size
				// differ, thus the crop frame has to be scaled
				// to the original image resolution.

				// holds the position of the cropper frame
				// in drawable size as in percent
				RectF percentRect = new RectF();
				// Example: logical width 1000, bitmap width 500 and left 200 give 20 percent,
				// which maps to pixel 100.
				percentRect.set(
						cropRect.left * 100.0f / width,
						cropRect.top * 100.0f / height,
						cropRect.right * 100.0f / width,
						cropRect.bottom * 100.0f / height);

				// get true frame size on original image size
				trueCropRect.set(
						(int)(percentRect.left * bitmap.getWidth() / 100.0f),
						(int)(percentRect.top * bitmap.getHeight() / 100.0f),
						(int)(percentRect.right * bitmap.getWidth() / 100.0f),
						(int)(percentRect.bottom * bitmap.getHeight() / 100.0f));
			}

			// createBitmap throws if the rectangle reaches outside the bitmap, which ends in the
			// catch and returns false.
			bitmap = Bitmap.createBitmap(
					bitmap,
					trueCropRect.left,
					trueCropRect.top,
					trueCropRect.width(),
					trueCropRect.height());
			// The 0.85 factor tolerates some overshoot: with maxWidth 1600, a crop is scaled only
			// once it is 1883 pixels or wider.
			if (bitmap.getWidth() * 0.85f > maxWidth
					|| bitmap.getHeight() * 0.85f > maxHeight) {
				bitmap = Utility.scaleBitmap(
						bitmap,
						maxWidth,
						maxHeight);
			}
			drawable = new BitmapDrawable(context.getResources(), bitmap);
			// The logical size restarts from the crop's pixel size and is then enlarged as in
			// loadImage.
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			if(width < reqWidth || height < reqHeight){
				float scale = Math.max(
						((float)(reqWidth) / ((float)width)),
						((float)(reqHeight) / ((float)height)));
				width = (int)(scale * width);
				height = (int)(scale * height);
			}
			saved = Utility.saveBitmapToFile(
					bitmap,
					savePath,
					quality);
		}catch(Exception e){
			Utility.reportException(e);
			saved = false;
		}
		return saved;
	}

	/**
	 * Nothing reloads the image afterwards, so isInvalid returns true from here on.
	 */
	protected void recycle(){
		if(bitmap != null){
			bitmap.recycle();
		}
		drawable = null;
		bitmap = null;
	}

	/**
	 * Flips and rotations replace bitmap and rebuild drawable, so callers must fetch getDrawable
	 * again to see the change.
	 */
	protected void flipHorizontal(){
		bitmap = Utility.flipBitmap(
				bitmap,
				true);
		drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	protected void flipVertical(){
		bitmap = Utility.flipBitmap(
				bitmap,
				false);
		drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	protected boolean isInvalid(){
		if(bitmap == null){
			return true;
		}
		if(drawable == null){
			return true;
		}
		if(bitmap.isRecycled()){
			return true;
		}
		return false;
	}

	/**
	 * Swaps the logical size for the quarter turn. If the rotated bitmap is below the minimum, the
	 * logical size is instead recomputed from the bitmap's pixels, scaled up to cover reqWidth by
	 * reqHeight.
	 */
	protected void rotateLeft(){
		int temp = width;
		width = height;
		height = temp;
		bitmap = Utility.rotateBitmap(bitmap, -90);
		if(bitmap.getWidth() < reqWidth ||
				bitmap.getHeight() < reqHeight){
			float scale = Math.max(
					(float)(reqWidth) / (float)(bitmap.getWidth()),
					(float)(reqHeight) / (float)(bitmap.getHeight()));
			width = (int)(bitmap.getWidth() * scale);
			height = (int)(bitmap.getHeight() * scale);
		}
		drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	protected void rotateRight(){
		int temp = width;
		width = height;
		height = temp;
		bitmap = Utility.rotateBitmap(bitmap, 90);
		if(bitmap.getWidth() < reqWidth ||
				bitmap.getHeight() < reqHeight){
			float scale = Math.max(
					(float)(reqWidth) / (float)(bitmap.getWidth()),
					(float)(reqHeight) / (float)(bitmap.getHeight()));
			width = (int)(bitmap.getWidth() * scale);
			height = (int)(bitmap.getHeight() * scale);
		}
		drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	protected Drawable getDrawable(){
		return drawable;
	}

	protected int getHeight() {
		return height;
	}

	protected int getWidth() {
		return width;
	}

	protected int getReqHeight() {
		return reqHeight;
	}

	protected int getReqWidth() {
		return reqWidth;
	}
}
