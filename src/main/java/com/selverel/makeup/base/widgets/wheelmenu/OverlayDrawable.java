/*
 * Draws one of four shared swatch bitmaps clipped to its arc sector, scaled so the bitmap height
 * equals the ring thickness. init loads the bitmaps once into a static array. Each instance takes
 * the next index in turn when it is constructed, so instances built before init, or after a failed
 * load, all use index 0.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import com.selverel.hairstyles.common.R;
import com.selverel.utils.DeviceInfo;

public class OverlayDrawable extends ArcDrawable {

	static Bitmap[] overlays = null;
	static int nextIndex = 0;
	Matrix matrix = new Matrix();
	Matrix inverse = new Matrix();
	Path path = new Path();
	int index;

	public OverlayDrawable() {
		index = getIndex();
	}

	public static void init(Context context) {
		if (overlays == null && DeviceInfo.getMemoryClass() > 32) {
			try {
				int id = 0;
				overlays = new Bitmap[4];
				overlays[id++] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swatch1);
				overlays[id++] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swatch2);
				overlays[id++] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swatch3);
				overlays[id++] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swatch4);
			} catch (OutOfMemoryError e) {
				// A failed decode drops the whole array, and draw and onArcBoundsChange then do
				// nothing.
				unloadOverlays();
			}
		}
	}

	public static void unloadOverlays() {
		overlays = null;
	}
	static int getIndex() {
		int n = 0;
		if (overlays == null)
			n = 0;
		else {
			n = nextIndex;
			nextIndex++;
			// The counter keeps growing and the modulo maps it into the array, so nextIndex 5
			// gives 1.
			n %= overlays.length;
		}
		return n;
	}

	@Override
	public void draw(Canvas canvas) {

		if (overlays != null) {
			canvas.save();
			try {
				canvas.clipPath(path);
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
			canvas.drawBitmap(overlays[index], matrix, null);
			canvas.restore();
		}
	}

	@Override
	public void onArcBoundsChange() {
		
		if (overlays != null) {
			path.rewind();
			ArcRect bounds = getArcBounds();
			bounds.setupPath(path, 32);
			matrix.reset();
			matrix.preRotate((float) (bounds.angleStart * 180 / Math.PI));
			matrix.preTranslate((float) bounds.rStart, 0);

			float scale = (float) (bounds.rEnd - bounds.rStart);
			// Thickness 120 and a bitmap height of 240 give scale 0.5.
			scale /= overlays[index].getHeight();
			matrix.preScale(scale, scale);

			matrix.invert(inverse);
		}
	}
}
