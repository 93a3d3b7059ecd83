package com.selverel.libs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.libs.drawable.ItemDisplay;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.DialogUtils;

import java.io.IOException;

/**
 * Polaroid pictures over the photo. Each one is the image at defaultFile; while movement is
 * allowed a finger on a polaroid moves, scales and turns it, and dragging it off the view removes it.
 */
public class PhotosDisplay extends ScrollZoomView {

    public static String defaultFile;

    Activity activity;
    final ItemDisplay items;

    public PhotosDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new ItemDisplay(getResources());
        items.setCallback(this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAllowMovement(boolean allow) {
        items.setAllowMovement(allow);
    }

    /** Adds a polaroid in the middle of the view. */
    public void add() {
        Bitmap polaroid = null;
        try {
            polaroid = BitmapUtils.decode(defaultFile, null, false, BitmapUtils.getPixelCountForSize(500));
        } catch (IOException e) {
        }
        if (polaroid == null) {
            DialogUtils.showOk(activity, "Could not load the picture");
            return;
        }
        items.setContentSize(contentWidth, contentHeight);
        items.setSuperDimensions(getWidth(), getHeight());
        items.addItem(polaroid);
    }

    /** Draws the polaroids in content pixels. */
    public void drawFinal(Canvas c) {
        items.draw(c);
    }

    public void clearAll() {
        items.clear();
    }

    @Override
    public void onMatrixChanged(Matrix m) {
        super.onMatrixChanged(m);
        items.setMatrix(m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.onTouch(this, event))
            return true;
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == items || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(matrix);
        items.draw(canvas);
        canvas.restoreToCount(save);
    }
}
