/*
 * Wraps another drawable and changes its alpha over time, fading it in after startAnimating and
 * out after fadeOut. Each draw advances a small state machine and sets the wrapped alpha from the
 * fade value times the setAlpha multiplier. While a fade runs, draw calls invalidateSelf to keep
 * frames coming. A Timer started on the first draw after startAnimating times the fade.
 * Invalidations and scheduled runnables from the wrapped drawable are routed through this object
 * and a Handler.
 */
package com.selverel.hairstyles.common.libs.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.selverel.utils.Timer;

// fades a wrapped drawable in, and out on request, over a period of time

public class IOFadeDrawable extends Drawable implements Drawable.Callback {

	Drawable drawable;
	double alphaMult = 1.0;

	/**
	 * The callback is detached from the old drawable first, so its invalidations stop reaching
	 * this object.
	 */
	public void setDrawable( Drawable drawable ){
		if ( this.drawable != null )
			this.drawable.setCallback( null );

		this.drawable = drawable;
		if ( this.drawable != null )
			this.drawable.setCallback( this );			
	}

	public IOFadeDrawable()
	{
		handler = new Handler();
	}

    public IOFadeDrawable( Resources res, Bitmap bitmap ) {
		 this();
		 this.setDrawable( new BitmapDrawable( res, bitmap ) );
    }

	public interface Delegate {
		public void onAnimationDone( IOFadeDrawable me );
	}

	Timer timer = new Timer();
	double fps = 0, last_dt = 0;
	boolean showFull = false;
	// in seconds
	double fadeTime = 2;
	boolean fadeOut = false;

	FPSCheck fpsCheck = new FPSCheck();

	public void startAnimating() {
		// animatingBegin defers starting the timer to the next draw, so the fade is timed from the
		// first frame actually drawn.
		state = State.animatingBegin;
		showFull = false;
		fadeOut = false;
	    invalidateSelf();
	}

	public void fadeOut() {
		this.fadeOut = true;
	    invalidateSelf();
	}

	@Override
	public void draw( Canvas canvas ) {
		if ( state == State.animatingBegin ) {
			state = State.animatingIn;
			timer.start();
		}

		fps = fpsCheck.go();
		if ( fadeOut ) {
			if ( state == State.animatingIn ) {
				// With fadeTime 2, a fadeOut requested at 0.5 s keeps redrawing until the timer
				// passes 2 s, then restarts the timer for the fade-out.
				if ( timer.seconds() > fadeTime ) {
					state = State.animatingOut;
					timer.start();
				} else {
					this.invalidateSelf();
				}
			} else if ( state == State.idle ) {
					state = State.animatingOut;
					timer.start();
			}
		}

		double seconds = timer.seconds();
		double alpha = getFadeAlpha();
		if ( state == State.animatingIn ) {
			// Fade-in ends once the rounded alpha hits 255, that is, when seconds reach about
			// 254.5/255 of fadeTime.
			if ( getFadeAlphai() == 255 ) {
				state = State.idle;
			} else {
				this.invalidateSelf();
			}
		}
		// alphaMult comes from setAlpha, so setAlpha(128) roughly halves every fade value before
		// the 0..255 clamp.
		alpha *= alphaMult;
		int alpha_i = (int)Math.round( 255 * alpha );
		if ( alpha_i > 255 )
			alpha_i = 255;
		if ( alpha_i < 0 )
			alpha_i = 0;

		if ( drawable != null ) {
			this.drawable.setAlpha( alpha_i );
			this.drawable.draw( canvas );
		}

		if ( state == State.animatingOut ) {
			// The delegate is told once the rounded fade alpha reaches 0; one more invalidate
			// still follows.
			if ( getFadeAlphai() == 0 ) {
				state = State.idle;
				fadeOut = false;
				if ( this.delegate != null )
					this.delegate.onAnimationDone( this );
			}
			this.invalidateSelf();
		}
	}

	enum State {
		idle,
		animatingBegin,
		animatingIn,
		animatingOut,
	}

	Paint paint = new Paint();

	public double getFadeAlpha() {
		// Linear ramp clamped to 0..1: 0.5 s into a 2 s fade gives 0.25 while fading in and 0.75
		// while fading out, and 1 in the other states.
		double seconds = timer.seconds();
		double alpha = 1;
		if ( state == State.animatingIn ) {
			alpha = seconds;

			alpha /= fadeTime;
		} else if ( state == State.animatingOut )
			alpha = 1 - seconds / fadeTime;

		if ( alpha > 1 )
			alpha = 1;
		if ( alpha < 0 )
			alpha = 0;
		return alpha;
	}

	public int getFadeAlphai() {
		return (int)Math.round( 255 * getFadeAlpha() );
	}

	public boolean isFadingOut() {
		return this.state == State.animatingOut;
	}

	public boolean isIdle() {
		return this.state == State.idle;
	}

	IOFadeDrawable.State state = State.idle;
	public Delegate delegate;

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha( int alpha ) {
		alphaMult = alpha / 255.;
	}

	@Override
	public void setColorFilter( ColorFilter cf ) {
		this.drawable.setColorFilter( cf );
	}

	private final static String TAG = "IOFadeDrawable";

	@Override
	public void invalidateDrawable( Drawable who ) {
		invalidateSelf();
	}

	Handler handler;

	@Override
	public void scheduleDrawable( Drawable who, Runnable runnable, long when ) {
		handler.postAtTime( runnable, who, when );
	}

	@Override
	public void unscheduleDrawable( Drawable who, Runnable what ) {
		handler.removeCallbacks( what, who );
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable != null ? this.drawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable != null ? this.drawable.getIntrinsicHeight() : -1;
	}

	@Override
	public void onBoundsChange( Rect bounds ) {
		if ( drawable != null )
			this.drawable.setBounds( bounds );
	}

	static class FPSCheck
	{
		Timer timer = new Timer();
		double last_dt = 0;
		double fps = 0;
		public FPSCheck()
		{
			timer.start();
		}
		public double go()
		{
			// Gives frames per second from the gap between successive calls; the first call
			// measures from construction.
			fps = 1 / ( timer.seconds() - last_dt );
			last_dt = timer.seconds();
			return fps;
		}
	}
}
