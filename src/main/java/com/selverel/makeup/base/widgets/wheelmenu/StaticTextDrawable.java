/*
 * Draws the white label "All" near the centroid of its arc sector. On each bounds change it finds
 * the centroid, shifts it, sizes the text to the ring thickness and measures the text so draw can
 * centre it.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.selverel.math.Vector2D;

public class StaticTextDrawable extends ArcDrawable {
	
	private static final String TAG = "Image Arc Drawable";
	boolean tightFit = true;
	Paint paint = new Paint();
	Matrix tmpMatrix = new Matrix();
	Matrix ctm = new Matrix();
	Matrix ctmInverse = new Matrix();
	Vector2D[] keyPoints = { new Vector2D(0, 0), new Vector2D(0, 0),
			new Vector2D(0, 0), new Vector2D(0, 0) };

	int angleRotated = 0;
	public Vector2D centroid = new Vector2D();
	Rect textBounds = new Rect();
	String backText = "All";

	public StaticTextDrawable() {
		init();
	} 

	@Override
	public void draw(Canvas canvas) {
		paint.setColor(Color.WHITE);
		// Subtracting half the measured width centres the text on x; the baseline sits one text
		// height above the shifted centroid.
		canvas.drawText(backText, centroid.x - textBounds.width() / 2, 
				centroid.y - textBounds.height(), paint);
	}

	public void init() {
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	@Override
	public void onArcBoundsChange() {
		ctm.reset();
		ArcRect arcBounds = getArcBounds();
		arcBounds.getCentroid(centroid);

		// text size follows the arc thickness
		float width = (float) (arcBounds.rEnd - arcBounds.rStart);
		// Thickness 100 gives text size 25 and moves the centroid by -3 on x and +20 on y.
		float size = width * .25f; 
		centroid.x -= width * .03;
		centroid.y += width * .2;
		paint.setTextSize(size);
		paint.getTextBounds(backText, 0, backText.length(), textBounds);
		float boxX = (float) (arcBound.rEnd * .7071);
		float boxY = (float) (arcBound.rEnd * .7071);

        ctm.preTranslate(-boxX, -boxY);
		ctm.invert(ctmInverse);
	}
}
