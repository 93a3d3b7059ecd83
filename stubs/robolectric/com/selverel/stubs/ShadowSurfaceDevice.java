// Stand-in for the display's surfaces behind android.view.SurfaceView (Robolectric shadow). The
// window gives a SurfaceView a surface once it is laid out with a size: its holder reports
// surfaceCreated, then surfaceChanged for each new size, and surfaceDestroyed when the view leaves
// the window. Robolectric's own SurfaceView never reports any of these.
package com.selverel.stubs;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowSurfaceDevice extends ShadowSurfaceView {

    private boolean surfaceCreated;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean watching;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateSurface();
        }
    };

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (!watching) {
            watching = true;
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    destroySurface();
                    onWindowDetached();
                }
            });
        }
        realView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    // Shows the surface's content when the window is drawn. A plain surface shows nothing here.
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
    }

    /**
     * Called after the view has left its window and its surface is gone.
     */
    protected void onWindowDetached() {
    }

    private void updateSurface() {
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        if (!surfaceCreated) {
            surfaceCreated = true;
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            holder.emitSurfaceChanged(holder.getRequestedFormat(), width, height);
        }
    }

    private void destroySurface() {
        if (!surfaceCreated) {
            return;
        }
        surfaceCreated = false;
        surfaceWidth = 0;
        surfaceHeight = 0;
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }
}
