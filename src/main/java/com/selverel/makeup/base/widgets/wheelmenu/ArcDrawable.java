package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable which is defined by an arc. 
 *
 */
public class ArcDrawable extends Drawable {
	/**
	 * Base for wheel-menu drawables bounded by an annular sector. Subclasses override
	 * onArcBoundsChange to rebuild cached paths and matrices. Drawing, alpha and color filter do
	 * nothing here.
	 */
	public static double epsilon = 0.0001;
	/** The bounds rectangle of this ArcDrawable is a circular sector. **/ 
	final ArcRect arcBound = new ArcRect();

	/** Set the arc which will be used to define the sector which will be filled by this ArcDrawable.
	 * 
	 * @param bound Defines the arc to be used. Note that the bound will be copied inside of this method,
	 * so it is safe to update the parameter arc later.
	 */
	public void setArcBounds(ArcRect bound) {
		this.arcBound.set(bound);
		onArcBoundsChange();
	}

	/**
	 * Absolute tolerance of epsilon, not relative.
	 */
	public boolean isEqual(double a, double b) {
		return Math.abs(a - b) < epsilon;
	}
	/** Set the arc which defines the sector that this ArcDrawable will fill. 
	 * 
	 * @param startAngle Angle measured from 0 which is the initial angle of the arc.
	 * @param endAngle Angle measured from 0 which is the final angle of the arc.
	 * The angles are measured relative to 0, and not normalized to 2pi.
	 * @param rStart Distance from the arc center to the start of the drawable.
	 * @param rEnd Distance from the arc center to the end of the drawable
	 */
	public void setArcBounds(double startAngle, double endAngle, double rStart, double rEnd) {
		// Skips the rebuild when all four values are within epsilon. The ArcRect overload always
		// rebuilds.
		if (isEqual(startAngle, arcBound.angleStart) &&
		    isEqual(endAngle, arcBound.angleEnd) && 
		    isEqual(rStart, arcBound.rStart) &&
		    isEqual(rEnd, arcBound.rEnd)) {
			return;
		}
		arcBound.set(startAngle, endAngle, rStart, rEnd);
		onArcBoundsChange();
	}

	/**
	 * Return a reference to the objects arc bounds.
	 */
	public ArcRect getArcBounds() {
		// This is the live object. Changing its fields does not call onArcBoundsChange.
		return arcBound;
	}

	public void onArcBoundsChange() {

	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

}
