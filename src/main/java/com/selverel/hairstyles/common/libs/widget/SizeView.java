/*
 * Lays out its children like a FrameLayout but caps how large it measures. Every non-exact width
 * or height spec becomes an at-most spec no larger than the limits set by setMaxSize.
 */
package com.selverel.hairstyles.common.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

// wraps a view limiting the size
public class SizeView extends FrameLayout {
    /**
     * Integer.MAX_VALUE means no cap until setMaxSize is called.
     */
    int maxWidth = Integer.MAX_VALUE;
    int maxHeight = Integer.MAX_VALUE;

    public SizeView(Context context) {
        this(context, null);
    }

    public SizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxSize(int maxW, int maxH) {
        maxWidth = maxW;
        maxHeight = maxH;
        requestLayout();
    }

    /**
     * An exact spec is returned unchanged, so the max is not applied to it. An unspecified spec
     * counts as unbounded. Example: at-most 800 with max 500 gives at-most 500, and unspecified
     * with max 300 gives at-most 300.
     */
    public static int getSpec(int measureSpec, int max) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY)
            return measureSpec;

        int size = View.MeasureSpec.getSize(measureSpec);
        if (mode == View.MeasureSpec.UNSPECIFIED)
            size = Integer.MAX_VALUE;
        mode = View.MeasureSpec.AT_MOST;
        measureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(size, max), mode);
        return measureSpec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // non-exact specs become at-most specs capped at the max size
        widthMeasureSpec = getSpec(widthMeasureSpec, maxWidth);
        heightMeasureSpec = getSpec(heightMeasureSpec, maxHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
