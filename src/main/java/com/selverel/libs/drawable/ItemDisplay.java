/*
 * Keeps an ordered list of bitmap items and changes where they sit in response to touch gestures.
 * setMatrix must have been given the host's content-to-view matrix first, because addItem, itemAt,
 * move and removeIfOutside all convert points between view and content space through viewMatrix
 * and its inverse. On a touch, ACTION_DOWN picks the active item with itemAt and anchor records
 * where the gesture starts; each later move adds the change since the previous event to that
 * item's matrix. Changes to the list lock items and end in changed(), which invalidates and
 * notifies the listener.
 */
package com.selverel.libs.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import com.selverel.libs.utils.events.TouchEvent;

/**
 * Bitmap items placed over the content, each with its own matrix (item pixels to content pixels).
 * Draws them in content coordinates. As a touch listener it moves, scales and rotates the touched
 * item while movement is allowed; an item let go with its centre outside the host view is removed.
 * The item list and matrices may be read from another thread (the GL render thread).
 */
public class ItemDisplay extends Drawable implements View.OnTouchListener {

    /**
     * Called from changed(), so it fires after each add, clear, gesture step and removal.
     */
    public static interface OnChangedListener {
        void OnChanged(ItemDisplay item);
    }

    /**
     * pos is the index the item had just before it was taken out.
     */
    public static interface OnItemRemovedListener {
        void onItemRemoved(ItemDisplay d, int pos);
    }

    public static class Item {
        final Bitmap bitmap;
        /**
         * Guarded by its own monitor so a reader on another thread copies the whole matrix at
         * once.
         */
        final Matrix matrix = new Matrix();
        /**
         * draw skips items with this false; itemAt does not look at it.
         */
        boolean visible = true;

        Item(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void getMatrix(Matrix out) {
            synchronized (matrix) {
                out.set(matrix);
            }
        }

        void setMatrix(Matrix m) {
            synchronized (matrix) {
                matrix.set(m);
            }
        }
    }

    /**
     * Index order is drawing order: the last item is drawn on top and is tested first by itemAt.
     */
    final ArrayList<Item> items = new ArrayList<Item>();
    final Matrix viewMatrix = new Matrix();
    /**
     * Kept in step with viewMatrix by setMatrix.
     */
    final Matrix viewInverse = new Matrix();
    /**
     * Scratch matrix shared by itemAt and removeIfOutside, overwritten on every use.
     */
    final Matrix tmp = new Matrix();
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    int contentWidth, contentHeight;
    int superWidth, superHeight;
    boolean allowMovement;
    OnChangedListener changedListener;
    OnItemRemovedListener removedListener;

    // touch state
    Item active;
    /**
     * Pointer count at the last anchor; if the count changes, move re-anchors instead of applying
     * a sudden jump.
     */
    int lastCount;
    float lastX, lastY, lastSpan, lastAngle;

    public ItemDisplay(Resources res) {
    }

    public void setOnChangedListener(OnChangedListener l) {
        changedListener = l;
    }

    public void setOnItemRemovedListener(OnItemRemovedListener l) {
        removedListener = l;
    }

    /** The content-to-view matrix of the host view. */
    public void setMatrix(Matrix m) {
        viewMatrix.set(m);
        // If viewMatrix cannot be inverted, invert returns false and leaves viewInverse as it was.
        viewMatrix.invert(viewInverse);
    }

    public void setContentSize(int w, int h) {
        contentWidth = w;
        contentHeight = h;
    }

    /** Size of the host view; new items are placed in its middle. */
    public void setSuperDimensions(int w, int h) {
        superWidth = w;
        superHeight = h;
    }

    public void setAllowMovement(boolean allow) {
        allowMovement = allow;
        // Dropping the active item ends any gesture in progress, so its later events return false.
        if (!allow)
            active = null;
    }

    /**
     * Appends an item in the middle of the host view (or of the content when the view size is not
     * known), its longer side 0.4 of the view's shorter side.
     */
    public void addItem(Bitmap bmp) {
        Item item = new Item(bmp);
        float[] c;
        float side;
        if (superWidth > 0 && superHeight > 0) {
            c = new float[] {superWidth / 2f, superHeight / 2f};
            viewInverse.mapPoints(c);
            // mapRadius(1) gives the view's scale, so this turns a size in view pixels into
            // content pixels; for example a 1080x1920 view at scale 2 gives 0.4*1080/2 = 216
            // content pixels, which is 432 on screen.
            side = 0.4f * Math.min(superWidth, superHeight) / viewMatrix.mapRadius(1);
        } else {
            c = new float[] {contentWidth / 2f, contentHeight / 2f};
            side = 0.4f * Math.min(contentWidth, contentHeight);
        }
        // For a 500x300 bitmap and side 216, s = 0.432, so the longer side becomes 216.
        float s = side / Math.max(bmp.getWidth(), bmp.getHeight());
        Matrix m = new Matrix();
        // Centre the bitmap on the origin first so the scale keeps it centred, then move it to c;
        // each post step applies after the ones before.
        m.setTranslate(-bmp.getWidth() / 2f, -bmp.getHeight() / 2f);
        m.postScale(s, s);
        m.postTranslate(c[0], c[1]);
        item.setMatrix(m);
        synchronized (items) {
            items.add(item);
        }
        changed();
    }

    public int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    public Item getItem(int i) {
        synchronized (items) {
            return items.get(i);
        }
    }

    /** Removes every item, last first, telling the removal listener each position. */
    public void clear() {
        active = null;
        // Removing from the end keeps the remaining indices unchanged, so each reported position
        // is the item's real index when it was removed.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            synchronized (items) {
                items.remove(i);
            }
            if (removedListener != null)
                removedListener.onItemRemoved(this, i);
        }
        changed();
    }

    void changed() {
        invalidateSelf();
        if (changedListener != null)
            changedListener.OnChanged(this);
    }

    /** Index of the topmost item under a point in view coordinates, or -1. */
    int itemAt(float x, float y) {
        float[] p = new float[2];
        Matrix inv = new Matrix();
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Item item = items.get(i);
                // Item-to-view mapping: the item's own matrix, then content to view.
                tmp.set(item.matrix);
                tmp.postConcat(viewMatrix);
                // An item whose matrix cannot be inverted (for example zero scale) cannot be hit,
                // so it is skipped.
                if (!tmp.invert(inv))
                    continue;
                p[0] = x;
                p[1] = y;
                inv.mapPoints(p);
                // The bounds are half-open: a point exactly on the right or bottom edge is a miss.
                if (p[0] >= 0 && p[1] >= 0 && p[0] < item.bitmap.getWidth() && p[1] < item.bitmap.getHeight())
                    return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Returning false leaves the event to the view's own handling.
        if (!allowMovement)
            return false;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            int i = itemAt(e.getX(), e.getY());
            if (i < 0) {
                active = null;
                return false;
            }
            active = getItem(i);
            anchor(e, -1);
            return true;
        }
        if (active == null)
            return false;
        switch (action) {
        case MotionEvent.ACTION_POINTER_DOWN:
            anchor(e, -1);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The pointer being lifted is still part of this event, so it is skipped; the new
            // anchor then matches what the next MOVE measures without it.
            anchor(e, e.getActionIndex());
            break;
        case MotionEvent.ACTION_MOVE:
            move(e);
            break;
        case MotionEvent.ACTION_UP:
            // Apply the last position before deciding whether the item has left the view.
            move(e);
            removeIfOutside(active);
            active = null;
            break;
        case MotionEvent.ACTION_CANCEL:
            active = null;
            break;
        }
        return true;
    }

    void anchor(MotionEvent e, int skip) {
        float[] m = TouchEvent.measure(e, skip);
        lastX = m[0];
        lastY = m[1];
        lastSpan = m[2];
        lastAngle = m[3];
        lastCount = (int) m[4];
    }

    void move(MotionEvent e) {
        float[] m = TouchEvent.measure(e, -1);
        // The pointer count changed without a POINTER event, so start again from here instead of
        // turning the difference into a jump.
        if ((int) m[4] != lastCount) {
            anchor(e, -1);
            return;
        }
        // the change in view coordinates, brought into content coordinates
        Matrix t = new Matrix(viewMatrix);
        // t maps content to view, applies the gesture's change there, then maps back, so a finger
        // moved by 10 view pixels at view scale 2 moves the item by 5 content pixels.
        t.postTranslate(m[0] - lastX, m[1] - lastY);
        if (lastCount >= 2 && lastSpan > 0) {
            // Example: two fingers whose span grows from 100 to 150 scale the item by 1.5 about
            // the current centre, and the change of angle rotates it (in degrees) about the same
            // point.
            t.postScale(m[2] / lastSpan, m[2] / lastSpan, m[0], m[1]);
            t.postRotate(m[3] - lastAngle, m[0], m[1]);
        }
        t.postConcat(viewInverse);
        Matrix im = new Matrix();
        active.getMatrix(im);
        // Post-concatenated, so the gesture acts on the item after it has been placed in content
        // space.
        im.postConcat(t);
        active.setMatrix(im);
        // lastCount is not updated: this branch is only reached when the count is unchanged.
        lastX = m[0];
        lastY = m[1];
        lastSpan = m[2];
        lastAngle = m[3];
        changed();
    }

    void removeIfOutside(Item item) {
        // Without a known view size nothing counts as outside.
        if (superWidth <= 0 || superHeight <= 0)
            return;
        float[] c = {item.bitmap.getWidth() / 2f, item.bitmap.getHeight() / 2f};
        item.getMatrix(tmp);
        tmp.postConcat(viewMatrix);
        tmp.mapPoints(c);
        // The centre is mapped to view pixels; a centre lying exactly on the view's edge still
        // counts as inside.
        if (c[0] >= 0 && c[1] >= 0 && c[0] <= superWidth && c[1] <= superHeight)
            return;
        int pos;
        synchronized (items) {
            pos = items.indexOf(item);
            items.remove(pos);
        }
        if (removedListener != null)
            removedListener.onItemRemoved(this, pos);
        changed();
    }

    /** Draws the visible items in content coordinates. */
    @Override
    public void draw(Canvas canvas) {
        Matrix m = new Matrix();
        synchronized (items) {
            // The lock is held for the whole loop so another thread cannot change the list while
            // it is being drawn.
            for (Item item : items) {
                if (!item.visible)
                    continue;
                item.getMatrix(m);
                canvas.drawBitmap(item.bitmap, m, paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Items cover only part of the bounds and may have transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
