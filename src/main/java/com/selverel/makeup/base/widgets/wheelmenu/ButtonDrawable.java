/*
 * Fills its arc sector with the current color of a library button drawable, so the wedge shows
 * pressed-state colors. State changes, and the inner drawable's redraw and scheduling requests,
 * are passed on to this drawable's own host.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

public class ButtonDrawable extends ArcDrawable {
	com.selverel.libs.drawable.ButtonDrawable buttonDrawable = 
			new com.selverel.libs.drawable.ButtonDrawable();
	Path path = new Path();
	int segments = 8;
	Paint paint = new Paint();
	Drawable.Callback callback = new Callback() {

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			unscheduleSelf(what);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			scheduleSelf(what, when);
		}

		@Override
		public void invalidateDrawable(Drawable who) {
			invalidateSelf();
		}
	};

	public ButtonDrawable() {
		buttonDrawable.setCallback(callback);
	}

	@Override
	public void draw(Canvas canvas) {
		buttonDrawable.drawBegin();
		int color = buttonDrawable.getDrawColor();
		paint.setColor(color);
		paint.setAntiAlias(true);
		canvas.drawPath(path, paint);
		buttonDrawable.drawEnd(false);
	}

	@Override
	public void onArcBoundsChange() {
		// Rewind clears the old outline first, because setupPath only appends to it.
		path.rewind();
		getArcBounds().setupPath(path, segments);
	}	
	
	public void setBaseColor(int color) {
		buttonDrawable.baseColor = color;
	}
	
	public void setToColor(int color) {
		buttonDrawable.toColor = color;
	}
	
	@Override
	public boolean onStateChange(int[] newState) {
		// The returned flag tells the framework whether the state change needs a redraw.
		return buttonDrawable.setState(newState);
	}
}
