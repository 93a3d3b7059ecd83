/*
 * Fills its arc sector with one solid color from setColor and rebuilds the outline on each bounds
 * change.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class ColorDrawable extends ArcDrawable {
	static Matrix tmpMatrix = new Matrix();
	int color;
	Paint paint = new Paint();
	Path path = new Path();
	/**
	 * ArcRect.setupPath raises zero to 2, so each curved side becomes one straight chord.
	 */
	int segments = 0;
	
	@Override
	public void draw(Canvas canvas) {
		paint.setColor(color);
		paint.setAntiAlias(true);
		canvas.drawPath(path, paint);
	}

	
	
	@Override
	public void onArcBoundsChange() {
		path.rewind();
		getArcBounds().setupPath(path, segments);
	}
	
	public void setColor(int c) {
		color = c;
	}
}
