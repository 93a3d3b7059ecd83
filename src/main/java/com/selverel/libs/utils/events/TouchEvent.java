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
}
