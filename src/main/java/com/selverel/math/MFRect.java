/*
 * Axis-aligned rectangle held as its top-left corner plus a size. It can be built or grown as the
 * bounding box of Vector2D points and copied into an Android RectF.
 */
package com.selverel.math;

import android.graphics.RectF;

/**
 * Rectangle stored as position and size.
 */
public class MFRect {
    public float x, y, width, height;

    public MFRect() {
    }

    /** Bounding box of the points. */
    public MFRect(Vector2D[] points) {
        set(points);
    }

    /** Bounding box of the points. */
    public void set(Vector2D[] points) {
        set(points[0].x, points[0].y, 0, 0);
        // Starting from a zero-size box on the first point lets add grow it to exactly the points'
        // extent. An empty array fails on points[0].
        add(points);
    }

    public void set(MFRect r) {
        set(r.x, r.y, r.width, r.height);
    }

    private void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Grows the rectangle to include the points. */
    public void add(Vector2D[] points) {
        // Works on edges so that min and max can push out each side. Example: the box at (0,0)
        // with size 0, plus the point (3,-2), gives x 0, y -2, width 3, height 2.
        float left = x, top = y, right = right(), bottom = y + height;
        for (Vector2D p : points) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        set(left, top, right - left, bottom - top);
    }

    public void convertTo(RectF dst) {
        dst.set(x, y, right(), y + height);
    }

    public float centerx() {
        return x + width / 2;
    }

    public float centery() {
        return y + height / 2;
    }

    public float right() {
        return x + width;
    }
}
