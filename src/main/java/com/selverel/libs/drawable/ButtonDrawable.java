package com.selverel.libs.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * Fills its bounds with a colour that slides from baseColor to toColor while pressed and back when
 * let go. Put it over or under other drawables to give them a pressed highlight.
 */
public class ButtonDrawable extends Drawable {

    static final long PRESS_MS = 80, RELEASE_MS = 250, FRAME_MS = 16;

    public int baseColor = 0x00000000;
    public int toColor = 0x60000000;

    final Paint paint = new Paint();
    int alpha = 255;
    boolean pressed;
    float level, fromLevel; // 0 shows baseColor, 1 toColor
    long startTime, duration;

    final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    /** [d, a new ButtonDrawable]: d with the highlight on top. */
    public static LayerDrawable layerOnTop(Drawable d) {
        return layer(d, new ButtonDrawable());
    }

    public static LayerDrawable layer(Drawable bottom, Drawable top) {
        return new LayerDrawable(new Drawable[] {bottom, top});
    }

    /** Advances the animation to now; read the colour with getDrawColor, then call drawEnd. */
    public void drawBegin() {
        float target = pressed ? 1 : 0;
        long t = SystemClock.uptimeMillis() - startTime;
        if (duration <= 0 || t >= duration)
            level = target;
        else
            level = fromLevel + (target - fromLevel) * t / duration;
    }

    public int getDrawColor() {
        int a = blend(baseColor >>> 24, toColor >>> 24);
        int r = blend((baseColor >> 16) & 0xff, (toColor >> 16) & 0xff);
        int g = blend((baseColor >> 8) & 0xff, (toColor >> 8) & 0xff);
        int b = blend(baseColor & 0xff, toColor & 0xff);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    int blend(int from, int to) {
        return Math.round(from + (to - from) * level);
    }

    /**
     * Asks for the next frame while the colour is still sliding: at once when invalidateNow,
     * otherwise scheduled one frame later.
     */
    public void drawEnd(boolean invalidateNow) {
        if (level == (pressed ? 1 : 0))
            return;
        if (invalidateNow)
            invalidateSelf();
        else
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public void draw(Canvas canvas) {
        drawBegin();
        int color = getDrawColor();
        paint.setColor(color);
        paint.setAlpha((color >>> 24) * alpha / 255);
        canvas.drawRect(getBounds(), paint);
        drawEnd(true);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean p = false;
        for (int s : state)
            if (s == android.R.attr.state_pressed)
                p = true;
        if (p == pressed)
            return false;
        fromLevel = level;
        pressed = p;
        startTime = SystemClock.uptimeMillis();
        duration = p ? PRESS_MS : RELEASE_MS;
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
