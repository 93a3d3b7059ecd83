/*
 * Keeps an ARGB_8888 painting of the content size and strokes one-finger touches into it as line
 * segments, in the content coordinates that ScrollZoomView maps touch points into. With minTouches
 * at 2, one finger paints, and two or more pan and zoom and end any stroke. The painting is shown
 * through the view matrix and drawn 1:1 for output by drawBitmap.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;

/**
 * Finger painting into a bitmap of the content size. One finger paints (or erases); two or more
 * pan and zoom.
 */
public class BitmapPaintView extends ScrollZoomView {

    Bitmap bitmap;
    Canvas bitmapCanvas;
    final Paint brush = new Paint();
    final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    int brushSize = 4;
    boolean painting;
    final Vector2D point = new Vector2D(), lastPoint = new Vector2D();

    public BitmapPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinTouches(2);
        brush.setAntiAlias(true);
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Makes a new, empty painting of the content size. */
    public void allocate(int w, int h) {
        // Until allocate runs, touches are ignored and nothing is drawn.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        setContentSize(w, h);
        invalidate();
    }

    public void setErase(boolean erase) {
        // CLEAR mode makes strokes turn pixels transparent instead of painting the brush colour.
        brush.setXfermode(erase ? clear : null);
    }

    public void setBrushColor(int argb) {
        brush.setColor(argb);
    }

    /** Brush width in view pixels. */
    public void setBrushSize(int px) {
        brushSize = px;
    }

    /** Draws the painting 1:1 in content pixels. */
    public void drawBitmap(Canvas c) {
        if (bitmap != null)
            c.drawBitmap(bitmap, 0, 0, null);
    }

    public void clearAll() {
        if (bitmap != null)
            bitmap.eraseColor(0);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(TouchEvent event) {
        super.onTouchEvent(event);
        int action = event.getLastAction();
        // A second finger ends the stroke, and only a new ACTION_DOWN starts one again, so going
        // back to one finger does not draw.
        if (event.getPointerCount() >= 2 || bitmap == null) {
            painting = false;
            return true;
        }
        event.getPoint(0, point);
        if (action == MotionEvent.ACTION_DOWN) {
            painting = true;
            // Starting from the touch point makes the first segment zero length, which the round
            // cap draws as a dot.
            lastPoint.set(point);
        }
        if (painting && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP)) {
            // the width stays brushSize on screen at the current zoom
            brush.setStrokeWidth(brushSize / matrix.mapRadius(1));
            // At zoom 2, a brushSize of 4 gives a 2-pixel line in content, which is 4 pixels on
            // screen.
            bitmapCanvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, brush);
            lastPoint.set(point);
            invalidate();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            painting = false;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        int save = canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restoreToCount(save);
    }
}
