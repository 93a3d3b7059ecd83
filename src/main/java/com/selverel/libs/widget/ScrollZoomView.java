package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.events.TouchEvent;

import java.util.ArrayList;

/**
 * A view showing content of a given size through a content-to-view matrix. Fingers pan and pinch
 * zoom it while touch is enabled; subclasses get every touch in content coordinates through
 * onTouchEvent(TouchEvent).
 */
public class ScrollZoomView extends View {

    public static interface OnMatrixChangedListener {
        void onMatrixChanged(ScrollZoomView who, Matrix matrix);
    }

    /** 0 leaves the matrix as it is; any other value fits the content inside the view, centred. */
    public int autoFitMethod = 3;

    int contentWidth, contentHeight;
    final Matrix matrix = new Matrix();
    final Matrix inverse = new Matrix();
    final Matrix tmp = new Matrix();
    float maxZoom = 5, minZoom = 0.2f;
    boolean enableTouch = true;
    int minTouches = 1;

    OnMatrixChangedListener listener;
    final ArrayList<OnMatrixChangedListener> listeners = new ArrayList<OnMatrixChangedListener>();

    final TouchEvent touchEvent = new TouchEvent();

    // pan/zoom state: pointer count, mean point and spread at the last event
    boolean tracking;
    int lastCount;
    float lastX, lastY, lastSpan;

    public ScrollZoomView(Context context) {
        super(context);
    }

    public ScrollZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentSize(int w, int h) {
        contentWidth = w;
        contentHeight = h;
        onContentSizeChanged(w, h);
    }

    public void onContentSizeChanged(int w, int h) {
    }

    /** Scale that shows the whole content inside the view; 0 while either size is unknown. */
    float getFitScale() {
        if (contentWidth <= 0 || contentHeight <= 0 || getWidth() <= 0 || getHeight() <= 0)
            return 0;
        return Math.min(getWidth() / (float) contentWidth, getHeight() / (float) contentHeight);
    }

    public void fitContents() {
        float s = getFitScale();
        if (autoFitMethod == 0 || s <= 0)
            return;
        tmp.setScale(s, s);
        tmp.postTranslate((getWidth() - contentWidth * s) / 2, (getHeight() - contentHeight * s) / 2);
        setMatrix(tmp);
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMatrix(Matrix m) {
        matrix.set(m);
        matrix.invert(inverse);
        touchEvent.setMatrix(inverse);
        onMatrixChanged(matrix);
        if (listener != null)
            listener.onMatrixChanged(this, matrix);
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onMatrixChanged(this, matrix);
        invalidate();
    }

    /** Called on every matrix change, before the listeners. */
    public void onMatrixChanged(Matrix m) {
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener l) {
        listener = l;
    }

    /** Adds a listener next to the one set with setOnMatrixChangedListener. */
    public void addOnMatrixChangedListener(OnMatrixChangedListener l) {
        listeners.add(l);
    }

    public void enableTouchEvent(boolean enable) {
        enableTouch = enable;
        tracking = false;
    }

    public boolean isEnableTouchEvent() {
        return enableTouch;
    }

    /** Fewest fingers that pan and zoom. */
    public void setMinTouches(int n) {
        minTouches = n;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableTouch)
            return false;
        touchEvent.onTouchEvent(event);
        panZoom(event);
        return onTouchEvent(touchEvent);
    }

    /** Gets each touch, after its pan and zoom, with its points in content coordinates. */
    public boolean onTouchEvent(TouchEvent event) {
        return true;
    }

    void panZoom(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
            return;
        }
        // a lifting pointer is still in the event; leave it out
        int skip = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        float[] m = TouchEvent.measure(e, skip);
        int n = (int) m[4];
        if (n < minTouches) {
            tracking = false;
            return;
        }
        float x = m[0], y = m[1], span = m[2];

        if (tracking && n == lastCount && action == MotionEvent.ACTION_MOVE) {
            float s = (n >= 2 && lastSpan > 0) ? span / lastSpan : 1;
            float fit = getFitScale();
            if (fit > 0) {
                float zoom = matrix.mapRadius(1) / fit;
                if (zoom * s > maxZoom) s = maxZoom / zoom;
                if (zoom * s < minZoom) s = minZoom / zoom;
            }
            tmp.set(matrix);
            tmp.postTranslate(x - lastX, y - lastY);
            tmp.postScale(s, s, x, y);
            setMatrix(tmp);
        }
        tracking = true;
        lastCount = n;
        lastX = x;
        lastY = y;
        lastSpan = span;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitContents();
    }
}
