package com.selverel.libs.widget.logoview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.hairstyles.common.R;
import com.selverel.hairstyles.common.libs.drawable.IOFadeDrawable;
import com.selverel.libs.utils.ThreadUtils;

/**
 * Full-screen splash that fades in over the activity's content. Its first draw tells the delegate
 * (the activity starts building its UI then); doneIniting fades it out and removes it.
 */
public class IOLogoView extends View implements IOFadeDrawable.Delegate {

    public static interface Delegate {
        void onFirstDraw(IOLogoView caller);

        void onFadeOutStart(IOLogoView caller);

        void onFadeOutDone(IOLogoView caller);
    }

    /** Longest fade out: the fade in must end first (2 s), then the fade out (2 s). */
    static final long FADE_OUT_MS = 4100;

    public Delegate delegate;
    final ViewGroup parent;
    final IOFadeDrawable fade = new IOFadeDrawable();
    final LogoDrawable logo = new LogoDrawable();
    boolean drawn, done;

    final Runnable finish = new Runnable() {
        @Override
        public void run() {
            if (done)
                return;
            done = true;
            setVisibility(GONE);
            if (getParent() != null)
                ((ViewGroup) getParent()).removeView(IOLogoView.this);
            if (delegate != null)
                delegate.onFadeOutDone(IOLogoView.this);
        }
    };

    public IOLogoView(Activity activity, View parent) {
        super(activity);
        this.parent = (ViewGroup) parent;
        setClickable(true); // covers touches while shown
        fade.setDrawable(logo);
        fade.setCallback(this);
        fade.delegate = this;
        this.parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showDefaultLogo() {
        logo.text = getResources().getString(R.string.app_name);
        fade.startAnimating();
    }

    public void showDefaultLoading() {
        logo.text = "Loading...";
        fade.startAnimating();
    }

    /** Puts the view back over the content (setContentView removes it) and on top. */
    public void forceFront() {
        if (getParent() == null)
            parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        bringToFront();
    }

    /** May be called from any thread: fades the logo out, then removes it. */
    public void doneIniting() {
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.onFadeOutStart(IOLogoView.this);
                fade.fadeOut();
                ThreadUtils.getMainHandler().postDelayed(finish, FADE_OUT_MS);
            }
        });
    }

    @Override
    public void onAnimationDone(IOFadeDrawable me) {
        // called while drawing; leave the view tree alone until the draw is over
        ThreadUtils.getMainHandler().post(finish);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fade.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == fade || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fade.draw(canvas);
        if (!drawn && delegate != null) {
            drawn = true;
            delegate.onFirstDraw(this);
        }
    }

    /** A plain logo: the text centred on a light background. */
    static class LogoDrawable extends Drawable {
        String text = "";
        final Paint background = new Paint();
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect textBounds = new Rect();

        LogoDrawable() {
            background.setColor(0xfff4f4f4);
            textPaint.setColor(0xff404040);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawRect(b, background);
            textPaint.setTextSize(b.width() / 10f);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, b.centerX() - textBounds.exactCenterX(), b.centerY() - textBounds.exactCenterY(),
                    textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            background.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            background.setColorFilter(cf);
            textPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
