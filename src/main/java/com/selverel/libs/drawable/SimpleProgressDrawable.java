/*
 * Draws two rectangles: the background over the whole bounds, then the foreground from the left
 * edge across level/10000 of the width. onLevelChange only asks for a redraw, so the bar follows
 * each setLevel.
 */
package com.selverel.libs.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A progress bar drawable: the background colour over the whole bounds, the foreground colour
 * over the part given by the level (0..10000, set by ProgressBar).
 */
public class SimpleProgressDrawable extends Drawable {

    final Paint bg = new Paint();
    final Paint fg = new Paint();

    public SimpleProgressDrawable() {
        bg.setColor(Color.DKGRAY);
        fg.setColor(Color.WHITE);
    }

    public void setBackgroundColor(int color) {
        bg.setColor(color);
        invalidateSelf();
    }

    public void setFgColor(int color) {
        fg.setColor(color);
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells Drawable that the appearance has changed.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, bg);
        // Example: width 200 and level 2500 put the foreground's right edge 50 pixels from the
        // left; dividing by 10000f keeps fractions instead of truncating them.
        canvas.drawRect(b.left, b.top, b.left + b.width() * getLevel() / 10000f, b.bottom, fg);
    }

    @Override
    public void setAlpha(int alpha) {
        bg.setAlpha(alpha);
        fg.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bg.setColorFilter(cf);
        fg.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
