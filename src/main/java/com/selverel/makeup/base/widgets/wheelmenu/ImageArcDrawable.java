/*
 * Draws a bitmap clipped to its arc sector. On each bounds change it rebuilds a 32-point outline
 * and a matrix that turns the bitmap to angleStart, moves it out to the inner radius and scales it
 * to fit the sector.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

public class ImageArcDrawable extends ArcDrawable {
	private static final String TAG = "ImageArcDrawable";
	Bitmap bitmap;
	Matrix matrix = new Matrix();
	Matrix inverse = new Matrix();
	Path path = new Path();
	public float scaleImage = 1; 
	public boolean center = false;

	public ImageArcDrawable(Bitmap bmp) {
		bitmap = bmp;
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap != null) {
			canvas.save();
			try {
				canvas.clipPath(path);

			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
			canvas.drawBitmap(bitmap, matrix, null);
			canvas.restore();
		}
	}

	public double lbdistance(ArcRect bounds) {
		double dx = Math.cos(bounds.angleStart) * bounds.rStart - Math.cos(bounds.angleEnd) * bounds.rStart;
		double dy = (Math.sin(bounds.angleStart) - Math.sin(bounds.angleEnd)) * bounds.rStart;
		
		return Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public void onArcBoundsChange() {
		path.rewind();
		ArcRect bounds = getArcBounds();
		bounds.setupPath(path, 32);
		matrix.reset();
		float h = (float)(bounds.rEnd - bounds.rStart);

		matrix.preRotate((float) (bounds.angleStart * 180 / Math.PI));
		matrix.preTranslate((float) bounds.rStart, 0);

		// The bitmap width spans 1.5 times the ring thickness: thickness 100 and width 50 give
		// scale 3.
		float scale = bitmap == null ? 1 : (scaleImage * 1.5f * h
				/ bitmap.getWidth());

		double w = bounds.rEnd * (bounds.angleEnd - bounds.angleStart);
		if (w < 0)
			w = -w;

		if (bitmap == null) {
			matrix.invert(inverse);
			return;
		}

		// If the scaled height is shorter than the outer arc length, the height decides the scale:
		// an arc of 100 and a height of 20 give scale 5.
		if (bitmap.getHeight() * scale < w)
			scale = scaleImage * (float) (w / bitmap.getHeight());

		double len = (bounds.angleEnd - bounds.angleStart) * 
				 (bounds.rEnd + bounds.rStart) / 2;
		if (center) {
			matrix.preTranslate(0, (float) -((double) bitmap.getHeight() * scale / 2.0 - len / 2.0));
		}
		// Centres the scaled bitmap across the ring thickness.
		matrix.preTranslate((h - bitmap.getWidth() * scale) / 2, 0);

		matrix.preScale(scale, scale);

		matrix.invert(inverse);
	}
}
