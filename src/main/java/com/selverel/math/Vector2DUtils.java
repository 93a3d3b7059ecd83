/*
 * Array helpers for the vector classes: filling empty slots, scaling each point in place, and
 * finding the nearest point.
 */
package com.selverel.math;

public class Vector2DUtils {

    public static void allocate(Vector2D[] points) {
        for (int i = 0; i < points.length; i++) points[i] = new Vector2D();
    }

    public static void scale(Vector2D[] points, float s) {
        for (Vector2D p : points) p.scale(s);
    }

    public static void scale(Vectord2D[] points, double s) {
        for (Vectord2D p : points) p.scale(s);
    }

    /** Index of the point nearest to p. */
    public static int closestTo(Vectord2D p, Vectord2D[] points) {
        // Linear search on squared distance. A tie keeps the earlier index, since only a strictly
        // smaller distance replaces best, and an empty array returns 0.
        int best = 0;
        for (int i = 1; i < points.length; i++) {
            if (p.dis2(points[i]) < p.dis2(points[best])) best = i;
        }
        return best;
    }

    public static int closestTo(Vector2D p, Vectord2D[] points) {
        // Widens p to double so that the search runs in the double overload.
        Vectord2D d = new Vectord2D();
        d.set(p);
        return closestTo(d, points);
    }
}
