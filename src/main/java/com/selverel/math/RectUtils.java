package com.selverel.math;

import android.graphics.RectF;

public class RectUtils {

    /**
     * Grows r about its centre by the fractions fx of its width and fy of its height
     * (0.5 adds a quarter of the width on each side).
     */
    public static void expandRect(RectF r, float fx, float fy) {
        float dx = r.width() * fx / 2, dy = r.height() * fy / 2;
        r.set(r.left - dx, r.top - dy, r.right + dx, r.bottom + dy);
    }
}
