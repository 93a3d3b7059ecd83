/*
 * Draws one drawable stretched over the content rectangle through the content-to-view matrix. Its
 * bounds follow the content size whenever either one changes, and it is registered as the
 * drawable's callback so that its invalidations redraw this view.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Draws a drawable in content coordinates (bounds = content size) through the view's matrix.
 */
public class BitmapView extends ScrollZoomView {

    Drawable drawable;

    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(Drawable d) {
        // Detaching the old drawable stops its invalidations from reaching this view.
        if (drawable != null)
            drawable.setCallback(null);
        drawable = d;
        if (drawable != null) {
            drawable.setCallback(this);
            drawable.setBounds(0, 0, contentWidth, contentHeight);
        }
        invalidate();
    }

    @Override
    public void onContentSizeChanged(int w, int h) {
        super.onContentSizeChanged(w, h);
        if (drawable != null)
            drawable.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this check, View would ignore invalidations coming from the drawable.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null)
            return;
        int save = canvas.save();
        canvas.concat(matrix);
        drawable.draw(canvas);
        canvas.restoreToCount(save);
    }
}
