package com.selverel.libs.helper;

import android.graphics.Matrix;

import com.selverel.libs.widget.ScrollZoomView;

import java.util.ArrayList;

/**
 * Keeps the matrices of several ScrollZoomViews the same: setMatrix goes to all of them, and a
 * change on one (a user's pan or zoom) is copied to the others. Each view's own listener still
 * hears every change.
 */
public class SynchMatrixListener implements ScrollZoomView.OnMatrixChangedListener {

    final ArrayList<ScrollZoomView> views = new ArrayList<ScrollZoomView>();
    boolean updating; // set while this pushes a matrix, so the views' reports are not sent back

    public void add(ScrollZoomView v) {
        views.add(v);
        v.addOnMatrixChangedListener(this);
    }

    public void setMaxZoom(float zoom) {
        for (ScrollZoomView v : views)
            v.setMaxZoom(zoom);
    }

    public void setMinZoom(float zoom) {
        for (ScrollZoomView v : views)
            v.setMinZoom(zoom);
    }

    public void setMatrix(Matrix m) {
        push(null, m);
    }

    @Override
    public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {
        if (!updating)
            push(who, matrix);
    }

    void push(ScrollZoomView from, Matrix m) {
        updating = true;
        for (ScrollZoomView v : views)
            if (v != from)
                v.setMatrix(m);
        updating = false;
    }
}
