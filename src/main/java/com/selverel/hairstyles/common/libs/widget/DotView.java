/*
 * A zoomable view that holds a list of Curve objects, draws each one's path with a circle at every
 * point, and lets one finger drag the nearest point. A single-pointer touch picks the closest
 * point on ACTION_DOWN and hands it to the shared PointMover, which moves it by the gesture's
 * displacement. curvesUpdated then lets the delegate handle each curve, or else recomputes its
 * handles with defaultControls. Two or more pointers cancel the drag and put the point back.
 * onMatrixChanged keeps the zoom matrix for onDraw and gives its inverse to the copied touch
 * event.
 */
package com.selverel.hairstyles.common.libs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMoveAllGesture;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.math.Vector2D;
import com.selverel.math.Vectord2D;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;

public class DotView extends ScrollZoomView // scale pan
{
    private static final String TAG = "DotView";

    /**
     * The path passed in has already been rewound, and the curve is marked invalidated after the
     * call. Returning true skips updatePath(i), so defaultControls is not run on that curve.
     */
    public static interface Delegate {
        public boolean curveUpdated(DotView dotView, int i, Curve curve, Path path);
    }

    public Delegate delegate;
    Paint paint = new Paint();
    /**
     * Base dot radii in pixels. onDraw divides them by the zoom scale and never lets the result
     * drop below these values.
     */
    float radius = DeviceInfo.dpToPixels(5);
    float highlightRadius = DeviceInfo.dpToPixels(7);
    boolean isOnDot = false;
    float scaledHighlightRadius = highlightRadius;
    float scaledRadius = radius;
    Matrix matrix = new Matrix();
    Matrix inv = new Matrix();
    /**
     * Draw order and delegate indices follow this list's order.
     */
    public ArrayList<Curve> curves = new ArrayList<Curve>();
    float[] matrixValues = new float[9];
    /**
     * One mover serves every curve. Its point field references an element of a curve's points
     * array, so moving it edits the curve in place, and drawCurve finds it by identity.
     */
    DotView.PointMover pointMover = new DotView.PointMover();
    /**
     * Last single-touch position. onDraw draws a line from here to the point being dragged.
     */
    Vector2D curPoint = new Vector2D();
    public boolean transferTouches = false;

    /**
     * Asks each curve for its nearest index, then compares squared distances across curves. Ties
     * keep the earlier curve because the comparison is strict. Returns the stored element itself,
     * or null when there are no curves.
     */
    public Vectord2D closestPoint(Vectord2D point) {
        double min = Double.MAX_VALUE;
        Vectord2D minPoint = null;
        for (int i = 0; i < curves.size(); i++) {
            int idx = curves.get(i).closestPoint(point);
            Vectord2D p = curves.get(i).points[idx];
            double dis2 = point.dis2(p);
            if (dis2 < min) {
                min = dis2;
                minPoint = p;
            }
        }
        return minPoint;
    }

    /**
     * Same search for a float vector. The distance is measured from the curve point to the query.
     */
    public Vectord2D closestPoint(Vector2D point) {
        double min = Double.MAX_VALUE;
        Vectord2D minPoint = null;
        for (int i = 0; i < curves.size(); i++) {
            int idx = curves.get(i).closestPoint(point);
            Vectord2D p = curves.get(i).points[idx];
            double dis2 = p.dis2(point);
            if (dis2 < min) {
                min = dis2;
                minPoint = p;
            }
        }
        return minPoint;
    }

    public DotView(Context context) {
        super(context);
        initDotView();
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDotView();
    }

    /**
     * In edit mode this returns before any layer, cache or touch setup, so the layout preview only
     * constructs the view.
     */
    @TargetApi(11)
    public void initDotView() {
        if (isInEditMode()) // skip rendering optimizations during layout for IDE
            return;
        // draw optimizations:
        setBackgroundDrawable(null); // no background drawable
        if (DeviceInfo.getAPILevel() >= 11) // only sensible for android 3 and on
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled(false);
        this.setMinTouches(2);
        this.autoFitMethod = 6;
    }

    public void clear() {
        curves.clear();
    }

    public void updatePaths() {
        for (int i = 0; i < curves.size(); i++) {
            updatePath(i);
        }
    }

    /**
     * Only recomputes handles and marks the path stale. The path itself is rebuilt lazily by
     * Curve.updatePath on the next drawCurve.
     */
    public void updatePath(int i) {
        curves.get(i).defaultControls();
        curves.get(i).pathInvalidated();
    }

    /**
     * Unlike the Vectord2D overload, this does not call curvesUpdated, so the curve keeps the
     * handles from the Curve constructor until the next update.
     */
    public void addCurve(Vector2D[] points, int offset, int length, boolean closed) {
        Curve c = new Curve(points, offset, length, closed);
        curves.add(c);
    }

    public void addCurve(Vectord2D[] points, int offset, int length, boolean closed) {
        Curve c = new Curve(points, offset, length, closed);
        curves.add(c);
        curvesUpdated();
    }

    /**
     * An open curve gets a thick translucent cyan round-capped stroke. A closed curve gets a pale
     * fill and then a green outline at stroke width 0. Dots come last so they sit on top of the
     * path.
     */
    public void drawCurve(Canvas canvas, Curve curve) {
        curve.updatePath();
        if (!curve.closed) {
            paint.setColor(0x5F00FFFF); // translucent cyan
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawPath(curve.path, paint);
        } else {
            paint.setStrokeWidth(0);
            paint.setAntiAlias(true);
            paint.setColor(Color.argb(32, 170, 248, 255));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(curve.path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            canvas.drawPath(curve.path, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        for (int i = 0; i < curve.points.length; i++) {
            Vectord2D p = curve.points[i];
            float r;
            // Compared by reference, so only the exact array element being dragged is drawn red
            // and larger.
            if (pointMover.point == p) {
                paint.setColor(Color.RED);
                r = scaledHighlightRadius;
            } else {
                paint.setColor(Color.GREEN);
                r = scaledRadius;
            }
            canvas.drawCircle((float) p.x, (float) p.y, r, paint);
        }
    }

    public Vectord2D[] getPoints(int i) {
        return curves.get(i).points;
    }

    public int getCurvesCount() {
        return curves.size();
    }

    /**
     * Concatenating the matrix lets curves be drawn in content coordinates. Example: with radius
     * 10 at zoom 0.5, 10/0.5 = 20 content units, which is 10 pixels on screen. At zoom 2, 10/2 = 5
     * is clamped back to 10 units, which is 20 pixels on screen.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.concat(matrix);
        getScaleAmount();
        scaledHighlightRadius = highlightRadius / getScaleAmount();
        scaledRadius = radius / getScaleAmount();
        if (scaledHighlightRadius < highlightRadius)
            scaledHighlightRadius = highlightRadius;
        if (scaledRadius < radius)
            scaledRadius = radius;
        for (int i = 0; i < curves.size(); i++) {
            drawCurve(canvas, curves.get(i));
        }
        Vectord2D p = pointMover.point;
        // While a point is held, a wide translucent yellow line joins the finger position to it.
        if (p != null) {
            paint.setStrokeWidth(scaledHighlightRadius * 2);
            paint.setColor(0x30FFFF00);
            canvas.drawLine((float) curPoint.x, (float) curPoint.y, (float) p.x, (float) p.y, paint);
        }
    }

    /**
     * Scales every point and control about the origin. curvesUpdated may then replace the scaled
     * controls through defaultControls.
     */
    public void scalePoints(double scale) {
        for (int i = 0; i < curves.size(); i++) {
             curves.get(i).scale(scale);
        }
        curvesUpdated();
    }

    /**
     * Only the vertical scale entry of the matrix is read as the zoom factor.
     */
    public float getScaleAmount() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_Y];
    }

    /**
     * Runs for every curve in list order. With no delegate, every curve gets default controls.
     */
    public void curvesUpdated() {
        for (int i = 0; i < curves.size(); i++) {
            boolean suppressDefaultCurveBehaviour = false;
            if (delegate != null) {
                Path p = curves.get(i).path;
                p.rewind();
                suppressDefaultCurveBehaviour = delegate.curveUpdated(this, i, curves.get(i), curves.get(i).path);
                curves.get(i).pathInvalidated();
            }
            if (!suppressDefaultCurveBehaviour)
                updatePath(i);

        }
    }

    TouchEvent touchEvent = new TouchEvent();
    Vector2D touchPoint = new Vector2D();

    /**
     * With two or more pointers, a cancelled copy of the event goes to the mover, which restores
     * the dragged point to where it started and releases it. With one pointer, ACTION_DOWN grabs
     * the nearest point and ACTION_UP releases it where it was moved. Always returns true.
     */
    @Override
    public boolean onTouchEvent(TouchEvent event) {
        super.onTouchEvent(event);
        if (event.getPointerCount() >= 2) {
            touchEvent.set(event);
            touchEvent.cancel();
            pointMover.onEvent(touchEvent);
            curvesUpdated();
            invalidate();
        } else {
            event.getPoint(0, touchPoint);
            Vectord2D p = closestPoint(touchPoint);
            if (event.getLastAction() == MotionEvent.ACTION_DOWN)
                pointMover.point = p;
            curPoint.set(touchPoint);
            pointMover.onEvent(event);
            if (event.getLastAction() == MotionEvent.ACTION_UP) {
                pointMover.point = null;
            }
            curvesUpdated();
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing the event when touch is disabled or no curves exist lets it reach other views.
        if (!this.isEnableTouchEvent() || curves.size() == 0) {
            return false;
        }
        super.onTouchEvent(event);
        // only single touches are consumed
        return event.getPointerCount() < 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {// fit the view to the screen
        if (isInEditMode()) return;
        super.onSizeChanged(w, h, oldw, oldh);// responsible to manage the zooming
        invalidate();
    }

    /***
     * We handle changing the size of the mappable content
     */
    @Override
    public void onContentSizeChanged(int w, int h) {
        super.onContentSizeChanged(w, h);
        if (curves.size() != 0) {
            invalidate();
        }
    }

    /**
     * touchEvent, which is the copy used for multi-pointer events, gets the inverse so that its
     * positions map back into content coordinates.
     */
    @Override
    public void onMatrixChanged(Matrix m) {
        super.onMatrixChanged(m);
        matrix.set(m);
        matrix.invert(inv);
        touchEvent.setMatrix(inv);
    }


    /**
     * Moves a point by a gesture displacement measured from where the gesture started. onStarted
     * snapshots the point and onUpdated sets it to start plus displacement, so repeated updates
     * replace each other rather than add up.
     */
    public static class PointMover implements TouchMoveAllGesture.OnStartedListener,
            TouchMoveAllGesture.OnUpdatedListener {
        Vectord2D point;
        Vector2D startPoint = new Vector2D(),
                startPos = new Vector2D(),
                mMovedTo = new Vector2D(),
                displacement = new Vector2D();
        boolean bounded = false, isMoving = false;
        Vector2D smallestValues = new Vector2D(),
                largestValues = new Vector2D();
        TouchMoveAllGesture touchMove = new TouchMoveAllGesture();
        int pointsGot = 0;

        public PointMover() {
            touchMove.setOnStartedListener(this);
            touchMove.setOnUpdatedListener(this);
            touchMove.setResetable(false);
        }

        /**
         * Sets the point and its restore position together, so a later cancel returns it to here.
         */
        public void setTrackingPoint(Vectord2D p) {
            point = p;
            startPoint.set(point);
            pointsGot = 0;
            isMoving = true;
        }

        public Vectord2D getTrackingPoint() {
            return point;
        }

        /**
         * A cancelled event restores the point to its start position and drops it. Non-cancelled
         * events leave the point as the gesture moved it.
         */
        public void onEvent(TouchEvent event) {
            touchMove.onTouchEvent(event);
            if (event.getCanceled() && point != null) {
                point.set(startPoint);
                point = null;
            }
        }

        /**
         * Needs a tracked point, because point.set is called without a null check.
         */
        public void cancel() {
            touchMove.cancel();
            point.set(startPoint);
            point = null;
            isMoving = false;
        }

        public void done() {
            point = null;
            isMoving = false;
        }

        /**
         * Needs a tracked point. The result is startPoint plus the whole displacement, never the
         * previous position plus a step.
         */
        public void onUpdated(TouchMoveAllGesture gesture, Vector2D newDisplacement) {
            point.set(startPoint);
            point.add(newDisplacement);
        }

        public void onStarted(TouchMoveAllGesture gesture) {
            startPoint.set(point);
        }
    }

}
