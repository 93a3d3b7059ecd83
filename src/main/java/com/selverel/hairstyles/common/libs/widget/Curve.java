package com.selverel.hairstyles.common.libs.widget;

import android.graphics.Path;

import com.selverel.math.Vector2D;
import com.selverel.math.Vector2DUtils;
import com.selverel.math.Vectord2D;

/**
 * Cubic Bezier path through points. The segment from points[i-1] to points[i] uses
 * controlPoints[2i-2] and [2i-1]. A closed curve adds one segment back to points[0].
 */
public class Curve {

    boolean closed;
    public Vectord2D[] controlPoints; // controls are split into left and right
    // left and right control points are adjacent in array
    public Vectord2D[] points;
    public int id = 0;
    Path path = new Path();
    boolean pathInvalidated = true;
    Vectord2D tangent = new Vectord2D();
    Vector2D prevTangent = new Vector2D();
    LineIntersect intersector = new LineIntersect();

    /**
     * setPoints must run first because it allocates the arrays that updatePoints copies into and
     * xAvgControls fills. An open curve needs length of at least 1, since zero would give a
     * negative control array size.
     */
    public Curve(Vector2D[] points, int offset, int length, boolean closed) {
        this.setPoints(length, closed);
        updatePoints(points, offset, length);
        xAvgControls();
    }

    public Curve(Vectord2D[] points, int offset, int length, boolean closed) {
        this.setPoints(length, closed);
        updatePoints(points, offset, length);
        xAvgControls();
    }

    public void setPoints(int length, boolean closed) {
        points = new Vectord2D[length];
        for (int i = 0; i < length; i++) {
            points[i] = new Vectord2D();
        }
        // A closed curve has one more segment, so it needs two more controls. For example, 4
        // points give 8 controls closed and 6 open.
        if (closed)
            controlPoints = new Vectord2D[length * 2];
        else
            controlPoints = new Vectord2D[(length - 1) * 2];
        for (int i = 0; i < controlPoints.length; i++) {
            controlPoints[i] = new Vectord2D();
        }

        this.closed = closed;
    }

    public int closestPoint(Vectord2D toPoint) {
        return Vector2DUtils.closestTo(toPoint, points);
    }

    public int closestPoint(Vector2D toPoint) {
        return Vector2DUtils.closestTo(toPoint, points);
    }

    /**
     * Copies values into the existing point objects, so references held elsewhere (such as a
     * dragged point) stay valid. length must not exceed the point count set by setPoints.
     */
    public void updatePoints(Vector2D[] points, int offset, int length) {

        for (int i = offset; i < offset + length; i++) {
            this.points[i - offset].set(points[i]);
        }
        pathInvalidated = true;
    }

    public void updatePoints(Vectord2D[] points, int offset, int length) {

        for (int i = offset; i < offset + length; i++) {
            this.points[i - offset].set(points[i]);
        }
        pathInvalidated = true;
    }

    public void updateControlPoints(Vector2D[] points, int offset, int length) {

        for (int i = offset; i < offset + length; i++) {
            controlPoints[i - offset].set(points[i]);
        }
        pathInvalidated = true;
    }

    void updatePath() { // rebuild path if it was invalidated
        updatePath(false); // don't force it
    }

    public void pathInvalidated() {
        pathInvalidated = true;
    }

    void updatePath(boolean force) { // rebuild path if forced or invalidated
        if (force || pathInvalidated) {
            if (points.length <= 1) { // nothing to do don't build path
                pathInvalidated = false;
            } else {
                path.rewind();
                path.moveTo((float) points[0].x, (float) points[0].y);
                int i;
                // Segment i ends at points[i] and its two controls sit at 2i-2 and 2i-1. For
                // example, i=3 uses controls 4 and 5.
                for (i = 1; i < points.length; i++) {
                    int idx = i * 2 - 2;
                    path.cubicTo(
                            (float) controlPoints[idx].x, (float) controlPoints[idx].y, // control pt 1
                            (float) controlPoints[idx + 1].x, (float) controlPoints[idx + 1].y, // control pt 2
                            (float) points[i].x, (float) points[i].y); // end pt
                }
                if (closed) {
                    // i is one past the last point, so the closing segment takes the last two controls
                    int idx = i * 2 - 2;
                    path.cubicTo(
                            (float) controlPoints[idx].x, (float) controlPoints[idx].y, // control pt 1
                            (float) controlPoints[idx + 1].x, (float) controlPoints[idx + 1].y, // control pt 2
                            (float) points[0].x, (float) points[0].y); // end pt
                }
                pathInvalidated = false;
            }
        }
    }

    /**
     * Control k-1 gets the x midpoint of points k-1 and k, and its y from whichever of those two
     * has an odd index. For example, (0,0) and (2,4) give (1,4). Only entries 0 to N-2 are
     * written.
     */
    public void xAvgControls() {
        int N = points.length;
        if (closed) N++;
        for (int k = 1; k < N; k++) {
            int i = k;
            int idx = i - 1; // get front control point
            if (i >= points.length) i -= points.length;
            controlPoints[idx].set(points[idx]);
            controlPoints[idx].add(points[i]);
            controlPoints[idx].divide(2.0);
            int yIdx = i;
            if ((yIdx & 1) == 0)
                yIdx--;
            if (yIdx < 0) yIdx += points.length;
            controlPoints[idx].y = points[yIdx].y;
        }
        updatePath();
    }

    /**
     * Direction at point i, not normalized. Open ends use the difference to their single
     * neighbour. Everywhere else it is points[i+1]-points[i-1], wrapping around on a closed curve.
     * Needs at least two points.
     */
    public void getTangent(int i, Vectord2D tan) {
        int iPlus1 = i + 1;
        int iMinus1 = i - 1;
        if (!closed) {
            if (i == 0) {
                tan.set(points[1]);
                tan.sub(points[0]);
                return;
            } else if (iPlus1 == points.length) {
                tan.set(points[i]);
                tan.sub(points[i - 1]);
                return;
            }
        }
        if (iPlus1 >= points.length) {
            iPlus1 -= points.length;
        }
        if (iMinus1 < 0) {
            iMinus1 += points.length;
        }
        tan.set(points[iPlus1]);
        tan.sub(points[iMinus1]);
    }

    /**
     * Puts handles along each point's unit tangent, a third of the way to the neighbour on that
     * side. For example, a neighbour 6 units away gives a handle 2 units out. The right handle
     * goes to 2i and the left to 2i-1 (the last control for point 0 of a closed curve).
     */
    public void defaultControls() {
        int N = points.length;
        if (N == 1) { // degenerate case
            return; // controls can't be set, none exist
        }
        for (int k = 0; k < N; k++) {
            int i = k;
            int controlLIdx = i * 2;
            if (i >= points.length) i -= points.length;
            getTangent(i, tangent);
            tangent.normalize();
            // -1 means there is no neighbour in array order. So on an open curve the first point
            // gets no left handle and the last no right one, which keeps 2i-1 and 2i inside the
            // array. A closed curve wraps: the last point's right handle and the first point's left
            // handle (the last control) shape the closing segment.
            // Coincident points (distance 0) get no handle either.
            float rightDis = -1;
            float leftDis = -1;
            if (closed || i + 1 < points.length) rightDis = (float) Math.sqrt(points[i].dis2(points[(i + 1) % N]));
            if (closed || i > 0) leftDis = (float) Math.sqrt(points[i].dis2(points[(i + N - 1) % N]));
            int leftIdx = (controlLIdx + controlPoints.length - 1) % controlPoints.length;
            if (rightDis > 0) {
                controlPoints[controlLIdx].set(tangent);
                controlPoints[controlLIdx].scale(rightDis / 3);
                controlPoints[controlLIdx].add(points[i]);
            }
            if (leftDis > 0) {
                controlPoints[leftIdx].set(tangent);
                controlPoints[leftIdx].scale(-leftDis / 3);
                controlPoints[leftIdx].add(points[i]);
            }
        }
    }

    /**
     * Scales about the origin and leaves the path flag alone. Callers must invalidate the path
     * before the next draw.
     */
    public void scale(double scaler) {
        for (int i = 0; i < points.length; i++) {
            points[i].scale(scaler);
        }
        for (int i = 0; i < controlPoints.length; i++) {
            controlPoints[i].scale(scaler);
        }
    }

    public class LineIntersect {

        public Vectord2D p1, t1, p2, t2; // incoming
        public Vectord2D intersectPoint; // outgoing
        public double S1, S2;
        Vectord2D diff, t2Mag;

        public LineIntersect() {
            p1 = new Vectord2D();
            p2 = new Vectord2D();
            t1 = new Vectord2D();
            t2 = new Vectord2D();
            intersectPoint = new Vectord2D();
            diff = new Vectord2D();
            t2Mag = new Vectord2D();
        }

        public void intersect(Vector2D p1, Vector2D t1, Vector2D p2, Vector2D t2) {
            this.p1.set(p1);
            this.p2.set(p2);
            this.t1.set(t1);
            this.t2.set(t2);
            intersect();
        }

        /**
         * Solves p1 + S1*t1 = p2 + S2*t2 for S1. Example: p1=(0,0), t1=(1,0), p2=(2,-1), t2=(0,1)
         * give S1=2 and intersectPoint (2,0). Parallel tangents make the divisor zero, so S1
         * becomes infinite or NaN.
         */
        public void intersect() {
            diff.set(p2);
            diff.sub(p1);
            double absx = Math.abs(t2.x);
            double absy = Math.abs(t2.y);
            if (absy > absx) { // prioritize parameterization to remove div0
                S1 = diff.x - t2.x / t2.y * diff.y;
                S1 /= t1.x - t1.y * t2.x / t2.y;
            } else {
                S1 = diff.y - t2.y * diff.x / t2.x;
                S1 /= t1.y - t2.y * t1.x / t2.x;
            }
            intersectPoint.set(t1);
            intersectPoint.scale(S1);
            intersectPoint.add(p1);
        }
    }
}
