/*
 * Decoding happens lazily in draw and is tried again after each unload, but once failed is set
 * (because reading the size in the constructor failed or a decode gave nothing) no later draw
 * tries again and the drawable draws nothing. makeScrollReloadable hooks one scroll listener to a
 * container; on each scroll it walks the container's current view tree and unloads the drawables
 * of image views that are fully out of sight, looking inside layer drawables too.
 */
package com.selverel.libs.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A bitmap from an "asset://" or file path, decoded when first drawn (at most maxPixelCount
 * pixels) and dropped again by unload(); the next draw reloads it. Its intrinsic size is the
 * image's size, read from the file at construction.
 */
public class ReloadableBitmapDrawable extends Drawable {

    static final String TAG = "ReloadableBitmapDrawable";

    /**
     * Read at each decode, so a change takes effect the next time the bitmap is reloaded.
     */
    public int maxPixelCount = BitmapUtils.getDefaultPixelCount();
    final String path;
    /**
     * Stays -1 if the size could not be read, which Drawable treats as having no intrinsic size.
     */
    int width = -1, height = -1;
    Bitmap bitmap;
    /**
     * Once set it is never cleared.
     */
    boolean failed;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Weak keys let a container be garbage-collected; being a set makes registering again a no-op.
     */
    static final Set<ViewGroup> scrollReloadable = Collections.newSetFromMap(new WeakHashMap<ViewGroup, Boolean>());

    public ReloadableBitmapDrawable(String path) {
        this.path = path;
        try {
            BitmapFactory.Options o = BitmapUtils.decodeBounds(path);
            width = o.outWidth;
            height = o.outHeight;
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + path, e);
            failed = true;
        }
    }

    void unload() {
        // Only the reference is dropped; the next draw decodes again unless a decode has failed.
        bitmap = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null && !failed) {
            try {
                // With a null source rect below, the possibly downsampled bitmap is still
                // stretched over the full bounds.
                bitmap = BitmapUtils.decode(path, null, false, maxPixelCount);
            } catch (IOException e) {
                Log.e(TAG, "Could not decode " + path, e);
            }
            // A decode that returns null without throwing also counts as a failure.
            failed = bitmap == null;
        }
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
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
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * When the container scrolls, the bitmaps of its image views that are out of sight are dropped;
     * they reload when drawn again. Call after the container's children change.
     */
    public static void makeScrollReloadable(final ViewGroup container) {
        // add returns false when the container is already registered.
        if (!scrollReloadable.add(container))
            return;
        container.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            // One Rect per container, reused on every scroll.
            final Rect visible = new Rect();

            @Override
            public void onScrollChanged() {
                unloadHidden(container, visible);
            }
        });
    }

    static void unloadHidden(View v, Rect visible) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                unloadHidden(g.getChildAt(i), visible);
        } else if (v instanceof ImageView && !v.getLocalVisibleRect(visible)) {
            unload(((ImageView) v).getDrawable());
        }
    }

    static void unload(Drawable d) {
        if (d instanceof ReloadableBitmapDrawable) {
            ((ReloadableBitmapDrawable) d).unload();
        } else if (d instanceof LayerDrawable) {
            LayerDrawable l = (LayerDrawable) d;
            // Recursion also reaches layer drawables nested inside other layer drawables.
            for (int i = 0; i < l.getNumberOfLayers(); i++)
                unload(l.getDrawable(i));
        }
    }
}
