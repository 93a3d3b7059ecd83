/*
 * A small green overlay, 100 by 100 by default, that the user can drag around. It is attached to
 * the outermost FrameLayout above a given view and placed with top and left margins. Touches pass
 * through a TouchEvent into a TouchMoveAllGesture. onStarted reads the current margins and
 * onUpdated adds the displacement to them. Its size can be fixed, set to wrap its content, or
 * taken from its own measured size.
 */
package com.selverel.hairstyles.common.libs.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMoveAllGesture;
import com.selverel.math.Vector2D;

public class ScreenInfoLayout extends FrameLayout
        implements TouchMoveAllGesture.OnStartedListener, TouchMoveAllGesture.OnUpdatedListener {

    int width = 100, height = 100;
    TouchMoveAllGesture touchMove = new TouchMoveAllGesture();
    TouchEvent touchEvent = new TouchEvent();
    Vector2D startPos = new Vector2D(), newPos = new Vector2D();

    public ScreenInfoLayout(Context context) {
        super(context);
        touchMove.setOnStartedListener(this);
        touchMove.setOnUpdatedListener(this);
        setClickable(true);
        this.setBackgroundColor(Color.GREEN);
        LayoutParams params = new LayoutParams(width, height);
        this.setLayoutParams(params);
    }

    /**
     * Walks up the parents and keeps the last FrameLayout seen, which is the outermost one, or
     * null if there is none. The loop stops on a null parent because instanceof fails, or on a
     * non-View parent whose cast throws and is caught.
     */
    public static FrameLayout lastFrameLayout(View v) { // attach to lowest possible
        FrameLayout last = null;
        while (v instanceof View) {
            if (v instanceof FrameLayout) {
                last = (FrameLayout) v;
            }
            try { // the root's parent is not a View
                v = (View) v.getParent();
            } catch (Exception e) {
                break;
            }
        }
        return last;
    }

    public static View parentView(View v) {
        ViewParent parent = v.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /**
     * The given view must be, or sit below, a FrameLayout, because a null result makes addView
     * throw.
     */
    public void attach(View anyViewInVC) {
        FrameLayout lastFrameLayout = lastFrameLayout(anyViewInVC);
        lastFrameLayout.addView(this);
    }

    public void setSize(int w, int h) {
        LayoutParams p = (LayoutParams) getLayoutParams();
        p.width = w;
        p.height = h;
        setLayoutParams(p);
    }

    /**
     * Measures against a large at-most bound in both directions, then stores the result as exact
     * layout size, so later content changes no longer resize it.
     */
    public void fixSize() { // sets the measured size as absolute size
        measure(MeasureSpec.makeMeasureSpec(0xff << 16, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0xff << 16, MeasureSpec.AT_MOST));
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        if (w <= 0) w = 0;
        if (h <= 0) h = 0;
        setSize(w, h);
    }

    public void wrapContent() {
        LayoutParams p = (LayoutParams) getLayoutParams();
        p.width = LayoutParams.WRAP_CONTENT;
        p.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(p);
    }

    public void setPosition(int x, int y) { // top and left
        LayoutParams p = (LayoutParams) getLayoutParams();
        p.leftMargin = x;
        p.topMargin = y;
        p.gravity = Gravity.TOP | Gravity.LEFT;
        setLayoutParams(p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchEvent.onTouchEvent(event);
        touchMove.onTouchEvent(touchEvent);
        return true;
    }


    /**
     * Each new position becomes the base for the next update, so every displacement is added on
     * top of the last position.
     */
    public void onUpdated(TouchMoveAllGesture gesture, Vector2D displacement) {
        newPos.set(startPos);
        newPos.add(displacement);
        startPos.set(newPos);
        setPosition((int) newPos.x, (int) newPos.y);
    }

    public void onStarted(TouchMoveAllGesture gesture) {
        LayoutParams params = (LayoutParams) this.getLayoutParams();
        startPos.set(params.leftMargin, params.topMargin);
    }

    /**
     * Uses the current laid-out widths, so before the first layout both are 0 and the overlay
     * lands at (0, 0). The halves are rounded down by integer division.
     */
    public void center() {
        View parent = (View) getParent();
        if (parent != null) {
            int x = (parent.getWidth() - getWidth()) / 2;
            int y = (parent.getHeight() - getHeight()) / 2;
            setPosition(x, y);
        }
    }

}
