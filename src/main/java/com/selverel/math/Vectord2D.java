/*
 * Double-precision counterpart of Vector2D, with in-place add, subtract, scale and normalize, and
 * overloads that accept a float Vector2D.
 */
package com.selverel.math;

/**
 * Mutable double 2-D vector; the operations change this vector.
 */
public class Vectord2D {
    public double x, y;

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vectord2D v) {
        set(v.x, v.y);
    }

    public void set(Vector2D v) {
        set(v.x, v.y);
    }

    /**
     * Reads "x,y"; surrounding braces and spaces are allowed.
     */
    public void fromString(String s) {
        // Same parsing as Vector2D.fromString, at double precision.
        String[] parts = s.replaceAll("[{}\\s]", "").split(",");
        set(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    public void add(Vectord2D v) {
        x += v.x;
        y += v.y;
    }

    public void add(Vector2D v) {
        x += v.x;
        y += v.y;
    }

    public void sub(Vectord2D v) {
        x -= v.x;
        y -= v.y;
    }

    public void scale(double s) {
        x *= s;
        y *= s;
    }

    public void divide(double d) {
        x /= d;
        y /= d;
    }

    public void normalize() {
        // Divides by the length, so (3,4) becomes (0.6,0.8). A zero vector gives NaN components,
        // because 0/0 is NaN.
        divide(Math.sqrt(x * x + y * y));
    }

    /** Squared distance. */
    public double dis2(Vectord2D v) {
        double dx = x - v.x, dy = y - v.y;
        return dx * dx + dy * dy;
    }

    /** Squared distance. */
    public double dis2(Vector2D v) {
        // The float fields of v widen to double before the subtraction.
        double dx = x - v.x, dy = y - v.y;
        return dx * dx + dy * dy;
    }
}
