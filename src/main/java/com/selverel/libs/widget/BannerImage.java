/*
 * Sizes an image view to the full width it is given and derives its height from the drawable's
 * aspect ratio, with FIT_XY stretching the image to fill exactly that box.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image as wide as the view is given, as tall as its aspect ratio needs.
 */
public class BannerImage extends ImageView {

    public BannerImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // A 400x100 drawable in a 1080-wide view asks for 270 high, which resolveSize can still
        // cut to the height spec.
        int h = w * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }
}
