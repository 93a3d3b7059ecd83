/*
 * Every change applied to this drawable is passed to each layer in array order, and the layers'
 * redraw and scheduling requests are passed upward, so a host handles one drawable. Drawing
 * follows array order, so the last layer paints over the others.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * ArcDrawables drawn on top of each other in order, sharing this drawable's arc bounds, bounds,
 * state, alpha and colour filter. Their invalidations come through this drawable's callback.
 */
public class LayerDrawable extends ArcDrawable implements Drawable.Callback {

	/**
	 * Every element must be non-null, because the constructor and every forwarding loop use each
	 * one.
	 */
	final ArcDrawable[] layers;

	public LayerDrawable(ArcDrawable[] layers) {
		this.layers = layers;
		// Setting this drawable as each layer's callback is what routes a layer's invalidateSelf
		// to invalidateDrawable below.
		for (ArcDrawable layer : layers)
			layer.setCallback(this);
	}

	@Override
	public void draw(Canvas canvas) {
		for (ArcDrawable layer : layers)
			layer.draw(canvas);
	}

	@Override
	public void onArcBoundsChange() {
		// Copies this drawable's current arc bounds onto each layer whenever they change.
		for (ArcDrawable layer : layers)
			layer.setArcBounds(getArcBounds());
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		for (ArcDrawable layer : layers)
			layer.setBounds(bounds);
	}

	@Override
	public boolean isStateful() {
		// Always true, so hosts pass their state down even though this drawable keeps none of its
		// own.
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean changed = false;
		// Uses |= rather than a short-circuit ||, so every layer gets the state even after an
		// earlier one reports a change.
		for (ArcDrawable layer : layers)
			changed |= layer.setState(state);
		return changed;
	}

	@Override
	public void setAlpha(int alpha) {
		for (ArcDrawable layer : layers)
			layer.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		for (ArcDrawable layer : layers)
			layer.setColorFilter(cf);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// A change in any one layer redraws the whole stack, since the layers overlap.
		invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		unscheduleSelf(what);
	}
}
