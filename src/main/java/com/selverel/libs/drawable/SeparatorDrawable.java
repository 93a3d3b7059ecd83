/*
 * Splits the bounds into n columns of equal width, where n is count but never less than one, and
 * draws in two passes: backgrounds stretched over each column, then separators centred on the n −
 * 1 inner borders, so the separators lie on top of the cell edges. Alpha and colour filter go to
 * both paints.
 */
package com.selverel.libs.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DeviceInfo;

/**
 * Background of a bar of count equal cells: each cell filled with the background bitmap (if any),
 * and a thin separator between neighbouring cells, drawn with the separator bitmap or, without
 * one, in the separator colour.
 */
public class SeparatorDrawable extends Drawable {

    final Bitmap background, separator;
    final int count;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint linePaint = new Paint();
    final RectF rect = new RectF();

    public SeparatorDrawable(Resources res, Bitmap background, Bitmap separator, int count) {
        this.background = background;
        this.separator = separator;
        this.count = count;
        // Default separator colour: black at 0x40 alpha, roughly a quarter opaque.
        linePaint.setColor(0x40000000);
    }

    public SeparatorDrawable(int count) {
        this(null, null, null, count);
    }

    public void setColor(int color) {
        linePaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A count of zero or less would mean dividing by zero; with one cell there are no
        // separators.
        int n = Math.max(count, 1);
        // Example: width 300 and count 3 give cells of 100, with separators at 100 and 200 from
        // the left edge.
        float cell = b.width() / (float) n;
        if (background != null) {
            for (int i = 0; i < n; i++) {
                rect.set(b.left + i * cell, b.top, b.left + (i + 1) * cell, b.bottom);
                canvas.drawBitmap(background, null, rect, paint);
            }
        }
        // At least one pixel wide even where 1 dp comes to less than a pixel.
        float w = Math.max(1, DeviceInfo.dpToPixels(1));
        for (int i = 1; i < n; i++) {
            float x = b.left + i * cell;
            // Half the separator lies on each side of the border.
            rect.set(x - w / 2, b.top, x + w / 2, b.bottom);
            if (separator != null)
                canvas.drawBitmap(separator, null, rect, paint);
            else
                canvas.drawRect(rect, linePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        linePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        linePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
