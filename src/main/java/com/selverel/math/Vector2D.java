/*
 * Single-precision vector with in-place arithmetic, conversion from Vectord2D and parsing from
 * text.
 */
package com.selverel.math;

/**
 * Mutable float 2-D vector; the operations change this vector.
 */
public class Vector2D {
    public float x, y;

    public Vector2D() {
    }

    public Vector2D(float x, float y) {
        set(x, y);
    }

    public Vector2D(Vector2D v) {
        set(v);
    }

    public Vector2D(float[] xy) {
        set(xy[0], xy[1]);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vector2D v) {
        set(v.x, v.y);
    }

    /**
     * Narrows each double to float, so any precision beyond float is lost.
     */
    public void set(Vectord2D v) {
        set((float) v.x, (float) v.y);
    }

    /**
     * Reads "x, y"; surrounding braces and spaces are allowed.
     */
    public void fromString(String s) {
        // Strips braces and all whitespace before splitting, so "{1.5, 2}" gives x 1.5 and y 2.
        // Fewer than two parts throws ArrayIndexOutOfBoundsException, and a bad number throws
        // NumberFormatException.
        String[] parts = s.replaceAll("[{}\\s]", "").split(",");
        set(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
    }

    public Vector2D newCopy() {
        // Returns an independent instance, unlike the other operations, which change this one.
        return new Vector2D(this);
    }

    public void move(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void add(Vector2D v) {
        move(v.x, v.y);
    }

    public void scale(float s) {
        x *= s;
        y *= s;
    }

    public void divide(float d) {
        x /= d;
        y /= d;
    }

    /** Sets this to a - b. */
    public void diff(Vector2D a, Vector2D b) {
        set(a.x - b.x, a.y - b.y);
    }

    /** Squared distance. */
    public float dis2(Vector2D v) {
        float dx = x - v.x, dy = y - v.y;
        // Leaves out the square root, which is enough for comparing distances.
        return dx * dx + dy * dy;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }
}
