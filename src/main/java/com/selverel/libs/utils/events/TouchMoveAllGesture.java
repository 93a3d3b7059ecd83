package com.selverel.libs.utils.events;

import android.view.MotionEvent;

import com.selverel.math.Vector2D;

/**
 * Drag of all pointers together: reports the movement of their mean point since the drag began.
 * A drag begins on ACTION_DOWN; a canceled event or cancel() ends it without an update.
 */
public class TouchMoveAllGesture {

    public interface OnStartedListener {
        void onStarted(TouchMoveAllGesture gesture);
    }

    public interface OnUpdatedListener {
        void onUpdated(TouchMoveAllGesture gesture, Vector2D displacement);
    }

    OnStartedListener startedListener;
    OnUpdatedListener updatedListener;
    boolean resetable = true;
    boolean moving;
    int pointerCount;
    final Vector2D start = new Vector2D(), current = new Vector2D(), displacement = new Vector2D();

    public void setOnStartedListener(OnStartedListener listener) {
        startedListener = listener;
    }

    public void setOnUpdatedListener(OnUpdatedListener listener) {
        updatedListener = listener;
    }

    /** Resetable: when the number of pointers changes, the drag starts again from there. */
    public void setResetable(boolean resetable) {
        this.resetable = resetable;
    }

    public void onTouchEvent(TouchEvent event) {
        int action = event.getLastAction();
        if (event.getCanceled() || action == MotionEvent.ACTION_CANCEL) {
            moving = false;
            return;
        }
        if (action == MotionEvent.ACTION_DOWN || (moving && resetable && event.getPointerCount() != pointerCount)) {
            begin(event);
            return;
        }
        if (!moving) return;
        mean(event, current);
        displacement.diff(current, start);
        if (updatedListener != null) updatedListener.onUpdated(this, displacement);
        if (action == MotionEvent.ACTION_UP) moving = false;
    }

    public void cancel() {
        moving = false;
    }

    void begin(TouchEvent event) {
        moving = true;
        pointerCount = event.getPointerCount();
        mean(event, start);
        if (startedListener != null) startedListener.onStarted(this);
    }

    static void mean(TouchEvent event, Vector2D out) {
        Vector2D p = new Vector2D();
        out.set(0, 0);
        for (int i = 0; i < event.getPointerCount(); i++) {
            event.getPoint(i, p);
            out.add(p);
        }
        out.divide(event.getPointerCount());
    }
}
