package com.selverel.libs.utils.events;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.selverel.math.Vector2D;

/**
 * Snapshot of a touch: its pointers, its action and a "canceled" flag. Reported points go
 * through the matrix set with setMatrix.
 */
public class TouchEvent {
    float[] points = new float[0];
    int pointerCount;
    int lastAction;
    boolean canceled;
    final Matrix matrix = new Matrix();

    /** Takes in a raw event; a new touch (ACTION_DOWN) clears the canceled flag. */
    public void onTouchEvent(MotionEvent event) {
        lastAction = event.getActionMasked();
        if (lastAction == MotionEvent.ACTION_DOWN) canceled = false;
        pointerCount = event.getPointerCount();
        if (points.length < 2 * pointerCount) points = new float[2 * pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            points[2 * i] = event.getX(i);
            points[2 * i + 1] = event.getY(i);
        }
    }

    public void set(TouchEvent other) {
        points = other.points.clone();
        pointerCount = other.pointerCount;
        lastAction = other.lastAction;
        canceled = other.canceled;
        matrix.set(other.matrix);
    }

    public void setMatrix(Matrix m) {
        matrix.set(m);
    }

    /** Masked action of the last event (MotionEvent.ACTION_*). */
    public int getLastAction() {
        return lastAction;
    }

    public int getPointerCount() {
        return pointerCount;
    }

    public void getPoint(int pointer, Vector2D out) {
        float[] p = {points[2 * pointer], points[2 * pointer + 1]};
        matrix.mapPoints(p);
        out.set(p[0], p[1]);
    }

    public float getX(int pointer) {
        Vector2D p = new Vector2D();
        getPoint(pointer, p);
        return p.x;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean getCanceled() {
        return canceled;
    }

    /**
     * Mean point, mean spread from it, angle of the first two and count of the pointers
     * {x, y, span, angle, n}, leaving out index skip.
     */
    public static float[] measure(MotionEvent e, int skip) {
        int n = 0;
        float x = 0, y = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i == skip) continue;
            x += e.getX(i);
            y += e.getY(i);
            n++;
        }
        x /= n;
        y /= n;
        float span = 0, angle = 0;
        int first = -1, second = -1;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i == skip) continue;
            span += Math.hypot(e.getX(i) - x, e.getY(i) - y);
            if (first < 0) first = i;
            else if (second < 0) second = i;
        }
        span /= n;
        if (second >= 0)
            angle = (float) Math.toDegrees(Math.atan2(e.getY(second) - e.getY(first), e.getX(second) - e.getX(first)));
        return new float[] {x, y, span, angle, n};
    }
}
