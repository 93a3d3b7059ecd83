/*
 * Draws a quarter-circle menu of arc-shaped items around the bounds' bottom-right corner (or
 * bottom centre for the semicircle type) and lets touch drags rotate it, with the motion
 * continuing after release. onTouchEvent turns touch angles into values for the ValueSlide held in
 * rotation. Each frame, run() steps that slide, copies its value into currentRotation, recomputes
 * every item's arc through updateBounds and invalidates; draw then paints the background, the
 * items, the divider lines and the selection mark. Each item setter must be followed by
 * updateLimits and a bounds update, which they all do. Selections made by tapping are reported
 * through Delegate.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.hairstyles.common.R;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class WheelDrawable extends Drawable implements Runnable
{
	private static final String TAG = "WheelDrawable";
	public interface Delegate
	{
		void onSelected(WheelDrawable wheel, int index);
	}
	
	/**
	 * Snapshot for saveState/loadState; saveState fills every field except items, so restoring
	 * keeps whatever items are currently set.
	 */
	public static class State
	{
		ValueSlide rotation = new ValueSlide();
		double arcLength = 0.6283185307179586;
		double startLength = 0.0;
		double endLength = 100.0;
		int selectedIndex = -1;

		ArcDrawable[] items;
		boolean highlightSelected = true;
	}
	
	public Delegate delegate;
    /**
     * Holds the angle driven by touches; currentRotation is the copy of its value that draw and
     * updateBounds read, refreshed only in run, loadState and resetState.
     */
    ValueSlide rotation = new ValueSlide();
    double currentRotation;
    /**
     * Angular width of one item in radians; the visible quarter spans π/2, which is what fitArc
     * divides by the item count.
     */
    double arcLength = 0.6283185307179586;
    /**
     * Inner and outer radius in pixels; onBoundsChange overwrites endLength with the bounds width.
     */
    double startLength = 0.0;
    double endLength = 100.0;
    
    ArcDrawable[] items;
    boolean imageItem = false; // set by setImage: the one item fills the quarter
    Drawable background;
    /**
     * -1 means nothing is selected.
     */
    int selectedIndex = -1;
    
	/**
	 * draw and updateBounds accept only the right-corner and semicircle types, updateImageBounds
	 * only right-corner; any other type throws there.
	 */
	final public int TYPE_LEFT_CORNER = 1;
	final public int TYPE_RIGHT_CORNER = 2;
	final public int TYPE_SEMICIRCLE = 3;
	public int type = TYPE_RIGHT_CORNER;
	public boolean rotatable = true;
	
	/**
	 * Gradient colours for the button placed behind each text or image item.
	 */
	int BASE_COLOR = 0xff555555;
	int TO_COLOR = 0xff707077;
	int HIGHLIGHT_COLOR = 0xff666666;

	//shared
	Matrix tmpMatrix = new Matrix();
	Matrix subMatrix = new Matrix();
	Paint paint = new Paint();

	//circle test
	int colorIndex = 0;
	Paint cpaint = new Paint();
	
	//selected highlight
	int selectedStrokeWidth = -1;
	/**
	 * Overlay painted on the selected item while highlightSelected is on; updateBounds gives it
	 * that item's arc.
	 */
	ColorDrawable selectedColor = new ColorDrawable();
	public boolean highlightSelected = true;
	Path selectedPath = new Path();
	
	/**
	 * Divider trim per 300 px of outer radius, capped at 7dp in draw and updateBounds.
	 */
	float endFactor = 20;

	
	/**
	 * Keeps at most one run() pending; run clears it first.
	 */
	boolean mRedrawScheduled = false;
	Context context;

	
	
	/**
	 * context must be stored before setType, which reads resources through it.
	 */
	public WheelDrawable(Context context)
	{
		this.context = context;
		
		setType(TYPE_RIGHT_CORNER);
		
	}
	
	/**
	 * A new width changes both the rotation range and every item's arc, hence the two updates.
	 */
	public void setArcLength(double newArcLength)
	{
		arcLength = newArcLength;
		updateLimits();
		updateBounds();
	}
	
	/**
	 * Only the rotation's current value is carried over, through setValue on a fresh ValueSlide.
	 */
	public State saveState()
	{
		State res = new State();
		res.rotation.setValue(rotation.getValue());
		res.arcLength = arcLength;
		res.startLength = startLength;
		res.endLength = endLength;
		res.selectedIndex = selectedIndex;
		res.highlightSelected = highlightSelected;
		return res;
	}
	
	public void loadState(State state)
	{
		// The limits, currentRotation (which draw uses) and item bounds follow at once.
		rotation.setValue(state.rotation.getValue());
		arcLength = state.arcLength;
		startLength = state.startLength;
		endLength = state.endLength;
		selectedIndex = state.selectedIndex;
		highlightSelected = state.highlightSelected;
		// The limits are recomputed after arcLength is restored so the range matches the restored
		// width.
		updateLimits();
		currentRotation = rotation.getValue();
		updateBounds();
		invalidateSelf();
	}
	
	/**
	 * Limits and highlight mode are left unchanged.
	 */
	public void resetState()
	{
		rotation.setValue(0);
		selectedIndex = -1;
		currentRotation = 0;
		updateBounds();
		invalidateSelf();
	}
	
	public static LayerDrawable combineDrawables(ArcDrawable a, ArcDrawable b)
	{
		return new LayerDrawable(new ArcDrawable[] { a, b });
	}
	public static LayerDrawable combineDrawables(ArcDrawable a, ArcDrawable b, ArcDrawable c)
	{
		return new LayerDrawable(new ArcDrawable[] { a, b, c });
	}

	
	Drawable.Callback bgCallback;
	/**
	 * Lazily builds one callback shared by all items: scheduling requests pass to this drawable's
	 * own callback, and item invalidations become a throttled scheduleRedraw rather than an
	 * immediate redraw.
	 */
	public Drawable.Callback getBackgroundCallback()
	{
		if(bgCallback == null) {	
			bgCallback = new Callback() {
				
				@Override
				public void unscheduleDrawable(Drawable who, Runnable what) {
					unscheduleSelf(what);
				}
				
				@Override
				public void scheduleDrawable(Drawable who, Runnable what,
						long when) {
					scheduleSelf(what, when);
				}
				
				@Override
				public void invalidateDrawable(Drawable who) {
					scheduleRedraw();
				}
			};
		}
		return bgCallback;
	}
	
	/**
	 * Detaches the old items so they no longer schedule redraws on this wheel; the array stays
	 * until a setter replaces it.
	 */
	public void unsetItems() {
		if (items != null) {
			for (ArcDrawable dr : items) {
				if(dr != null) dr.setCallback(null);
			}
		}
	}
	public void setTextOptions(String[] list)
	{
		unsetItems();
		imageItem = false;
		// list must not be null; an empty list gives no items and a rotation range of 0 to π/2.
		items = new ArcDrawable[list.length];
		for(int i = 0; i < list.length; i++)
		{
			TextDrawable drawable = new TextDrawable();
			drawable.setText(list[i]);

			// Each label sits on an 8-segment gradient button layered beneath it.
			ButtonDrawable background = new ButtonDrawable();
			background.segments = 8;
			background.buttonDrawable.baseColor = BASE_COLOR;
			background.buttonDrawable.toColor = TO_COLOR;
			
			items[i] = combineDrawables(background, drawable);
			items[i].setCallback(getBackgroundCallback());

		}
		updateLimits();
		updateBounds();
	}
	
	/**
	 * A single item that updateImageBounds pins to the whole quarter, so rotation does not move
	 * it.
	 */
	public void setImage(ArcDrawable arcDrawable)
	{
		unsetItems();
		imageItem = true;
		items = new ArcDrawable[1];
		
		ButtonDrawable background = new ButtonDrawable();
		background.segments = 8;
		background.buttonDrawable.baseColor = BASE_COLOR;
		background.buttonDrawable.toColor = TO_COLOR;
		
		items[0] = combineDrawables(background, arcDrawable);
		updateLimits();
		updateImageBounds();
	}
	
	public void setDrawableOptions(ArcDrawable[] list)
	{
		setDrawableOptions(list, false);
	}
	
	/**
	 * The caller's array becomes items and, with canSelect, its entries are replaced in place by
	 * layers with a button above them, whose colours run from transparent to roughly half-opaque
	 * black.
	 */
	public void setDrawableOptions(ArcDrawable[] list, boolean canSelect)
	{
		unsetItems();
		imageItem = false;
		items = list;

		for(int i = 0; i < items.length; i++) {
			if(canSelect) {
				ButtonDrawable b = new ButtonDrawable();
				b.segments = 8;
				b.buttonDrawable.baseColor = 0;
				b.buttonDrawable.toColor = 0x7f000000;
				items[i] = combineDrawables(items[i], b);
			}
			items[i].setCallback(getBackgroundCallback());
		}
		updateLimits();
		updateBounds();
	}
	
	/**
	 * Rotation runs from 0 to the value where the last item's end meets the quarter's end: 10
	 * items at π/10 give π/2 − π = −π/2, and item 9 then starts at 0.9π + π − π/2 = 1.4π and ends
	 * at 1.5π. Only the right-corner type gets a range.
	 */
	public void updateLimits()
	{
		if(type == TYPE_RIGHT_CORNER && items != null)
		{
			rotation.setValueRange(0.0, (-arcLength * items.length) + (Math.PI/2.0));
		}
	}
	
	/**
	 * Static weak reference so instances share the decoded bitmap while a BitmapDrawable still
	 * holds it; it is decoded again once collected.
	 */
	static WeakReference<Bitmap> bm = new WeakReference<Bitmap>(null);
	void setType(int type)
	{
		this.type = type;
		
		if(bm.get() == null) bm = new WeakReference<Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.colorrightcorner));
		background = new BitmapDrawable(context.getResources(), bm.get());
		
		updateLimits();
	}	
	
	// for testing, draws landmarks
	public void drawCircle(Canvas canvas)
	{
        int sequence[] = {Color.BLUE, Color.GREEN, Color.RED, 0x00ffff00, Color.CYAN, Color.MAGENTA};
        int color = sequence[colorIndex];
		colorIndex++;
		if(colorIndex == sequence.length) colorIndex = 0;
		cpaint.setStyle(Style.FILL);
		cpaint.setColor(color);
        canvas.drawCircle(0, 0, 20, cpaint);
	}
	
	/**
	 * Translates and rotates the canvas in place, so the incoming matrix is saved in tmpMatrix and
	 * restored at the end. After the translate, angles from π (left) to 3π/2 (up, as screen y
	 * grows downward) make up the visible quarter.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		// Computed on the first draw and then reused.
		if(selectedStrokeWidth == -1)	selectedStrokeWidth = DeviceInfo.dpToPixels(2);
		canvas.getMatrix(tmpMatrix);

		Rect bounds = getBounds();

		background.draw(canvas);
		
		if(type == TYPE_RIGHT_CORNER) {
			canvas.translate(bounds.right, bounds.bottom);
		}
		else if(type == TYPE_SEMICIRCLE)
		{
			canvas.translate((bounds.right + bounds.left) / 2, bounds.bottom);
		}
		else throw new RuntimeException("type of wheel not set");

		int N = items.length;
		
		double circLimitLow = Math.PI;
		double circLimitHigh = 3 * Math.PI / 2;
		paint.setColor(Color.CYAN);
		int notDrawn = 0;
		
		// trim the end of the divider lines, scaled with the wheel size and capped at 7dp
		double size = (this.endLength / 300);
		double endTrim = this.endFactor * size;
		if (endTrim > DeviceInfo.dpToPixels(7)) {
			endTrim = DeviceInfo.dpToPixels(7);
		}
		
		boolean highlightNeeded = false;
		for(int i = 0; i <N; i++)
		{
			// With arcLength π/10 and rotation 0, item 2 starts at π + π/5 = 1.2π, inside the
			// quarter, so it is drawn.
			double start = (i * arcLength) + Math.PI + currentRotation;
			
			//if this doesn't need to be drawn, continue
			if( !((start > circLimitLow && start <= circLimitHigh) ||
					((start + arcLength) > circLimitLow && (start + arcLength) <= circLimitHigh))) {
				notDrawn++;
				continue;
			}
			double startDeg = start * (180.0 / Math.PI);
			int index = i % items.length; 
			// Items are placed by the arc bounds that updateBounds set, so they are drawn before
			// the rotation, which is used only for the divider.
			items[index].draw(canvas);
            if ((i == selectedIndex) && (highlightSelected &&  N > 1)) {
                selectedColor.setColor(0x30ffffff);
                selectedColor.draw(canvas);
            }
			// Rotating to the start angle lets the divider be drawn along the x axis from the
			// inner radius to the trimmed outer radius; it is rotated back after.
			canvas.rotate((float)startDeg);
			paint.setColor(0xff111111);
			paint.setStrokeWidth(2);
			paint.setAntiAlias(true);
			
			// draw lines
			if ((selectedIndex >= 0) && (N > 1) && !highlightSelected && i == selectedIndex) {
				highlightNeeded = true;
			}
			canvas.drawLine((float)startLength, 0, (float)endLength - (float) endTrim, 0, paint);
            
			canvas.rotate((float)-startDeg);
		}
		
        // Outline mode: with highlightSelected off, a red 32-segment outline traces the selected
        // item's arc, but only if that item was in view this frame.
        if (highlightNeeded && (selectedIndex >= 0) && (N > 1) && !highlightSelected) {
	        paint.setColor(Color.RED);
    		paint.setStrokeWidth(selectedStrokeWidth);
			paint.setStyle(Style.STROKE);
			
			ArcRect solidRect = items[selectedIndex].getArcBounds();
			selectedPath.rewind();
			solidRect.setupPath(selectedPath, 32);
	
			canvas.drawPath(selectedPath, paint);

		}
		
		canvas.setMatrix(tmpMatrix);
		
		// Keeps frames coming while the slide still moves.
		if(rotation.getNeedsUpdate())
			scheduleRedraw();

	}
	
	//used during rotation
	public void updateBounds()
	{
		if(imageItem) {
			updateImageBounds();
			return;
		}
		if(type == TYPE_RIGHT_CORNER || type == TYPE_SEMICIRCLE) {
		}
		else throw new RuntimeException("type of wheel not set");
		
		double circLimitLow = Math.PI;
		double circLimitHigh = 3*Math.PI/2;
		int notDrawn = 0;

		// get size
		double size = (this.endLength / 300);
		double endTrim = this.endFactor * size;
		if (endTrim > DeviceInfo.dpToPixels(7)) {
			endTrim = DeviceInfo.dpToPixels(7);
		}

		for(int i = 0; i < items.length; i++)
		{
			double start = (i * arcLength) + Math.PI + currentRotation;
			
			// count items outside the visible quarter
			if( !((start > circLimitLow && start <= circLimitHigh) || ((start + arcLength) > circLimitLow && (start + arcLength) <= circLimitHigh)))
			{
				notDrawn++;
			}
			
			double startDeg = start * (180.0 / Math.PI);
			int index = i % items.length; 
			items[index].setArcBounds(start, start + arcLength, startLength, endLength - endTrim);
			if (i == selectedIndex) {
				selectedColor.segments = 16;
				selectedColor.setArcBounds(start, start + arcLength, startLength, endLength - endTrim);
			}
		}
	}
	
	/**
	 * Fixed quarter from π to 3π/2, with the outer radius pulled in by 5dp.
	 */
	public void updateImageBounds()
	{
		if(type == TYPE_RIGHT_CORNER) {
			items[0].setArcBounds(Math.PI, 3*Math.PI/2, startLength, endLength - DeviceInfo.dpToPixels(5));
		}
		else
		{
			throw new RuntimeException("type of wheel not set");
		}
		
	}
	
	/**
	 * round(1000/60) gives 17; WheelMenu's callback passes that to postDelayed, so it works as a
	 * delay of about one frame. Any pending copy of this runnable is dropped first.
	 */
	public void scheduleRedraw()
	{
		if(!mRedrawScheduled)
		{
			final int frameLength = (int)Math.round(1.0/60.0 * 1000.0);

			unscheduleSelf(this);
			scheduleSelf(this, frameLength);
			mRedrawScheduled = true;
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
    /**
     * Returns the angle in [0, 2π) from +x toward +y; on an axis the first matching branch wins.
     * Example: (−1, −1) has mag √2 and falls in quadrant 3, giving π + acos(1/√2) = 5π/4. At the
     * origin mag is 0 and the result is NaN.
     */
    public double getAngle(double x, double y) {
        double mag = Math.sqrt((x * x) + (y * y));
        
        double angle;
        if(x >= 0 && y >= 0) //quadrant 1
        {
            angle = Math.asin(y / mag);
        }
        else if(x <= 0 && y >= 0) //quadrant 2
        {
            angle = (Math.PI/2) + Math.acos(y / mag);
        }
        else if(x <= 0 && y <= 0) //quadrant 3
        {
            angle = Math.PI + Math.acos(-x / mag);
        }
        else if(x >= 0 && y <= 0) //quadrant 4
        {
            angle = 2*Math.PI - Math.acos(x / mag);
        }
        else
        {
            throw new RuntimeException("unhandled case for " + x + ", " + y);
        }
        return angle;
    }
    
    public double getAngle(Vector2D v)
    {
    	return getAngle(v.x, v.y);
    }

    int pressedIndex = -1;
    /**
     * Returns false for an index outside the items, so callers can pass -1 safely.
     */
    public boolean setPressedNow(int which, boolean pressed) {
    	if (items != null && which >= 0 && which < items.length) {
	    	int[] enabledPressedState = new int[] { android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled };
    		int[] enabledState = new int[] { android.R.attr.state_focused, android.R.attr.state_enabled };
	    	if(pressed)
	    	{
	    		items[which].setState(enabledPressedState);
	    	}
	    	else
	    	{
	    		items[which].setState(enabledState);
	    	}
	    	return true;
	    }
    	return false;
    }
    
	/**
	 * Keeps at most one item pressed: the old one is released before the new one is pressed, and
	 * pressedIndex stays -1 if the new index is out of range. Pressing the same index again does
	 * nothing.
	 */
	public void setPressed(int index, boolean pressed)
	{
		if (pressedIndex != index || !pressed) {
			setPressedNow(pressedIndex, false);
			pressedIndex = -1;
	    	if (pressed) {
	    		if (setPressedNow(index, true)) {
	    			pressedIndex = index;
	    		}
	    	}
		}
	}
	
    boolean touching = false;
    Vector2D prevTouch = new Vector2D();
    Vector2D curTouch = new Vector2D();
    Vector2D startTouch = new Vector2D();
    Vector2D touchDiff = new Vector2D();
    double curAngle = 0.0;
    double prevAngle = 0.0;
    /**
     * Touch points are measured from the bounds' bottom-right corner, the same origin draw uses
     * for the right-corner type.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
    	curTouch.set(event.getX(), event.getY());
    	curTouch.x -= getBounds().right;
    	curTouch.y -= getBounds().bottom;
    	if (event.getAction() == MotionEvent.ACTION_CANCEL) {
    		touching = false;
    		setPressed(pressedIndex, false);
    		rotation.beginSliding();
    		scheduleRedraw();
    	}
    	else {
	    	double mag = curTouch.length();
	    	// Computed once and shared through the static field: 0.2 times DeviceInfo.ppc().
	    	if (threshold < 0) {
	    		threshold = DeviceInfo.ppc() * .2;
	    	}
			if (!touching)
			{
				Log.d(TAG, "mag = "+mag+" end = "+endLength);
				// A gesture can start only within the ring between the inner and outer radius;
				// outside it the event is refused and any slide carries on.
				if(mag < startLength || mag > endLength) {
					rotation.beginSliding();
					return false;
				}
				touching = true;
				startTouch.set(curTouch);
			}
			
			prevAngle = curAngle;
			curAngle = getAngle(curTouch);
			touchDiff.diff(curTouch,  startTouch);
		
			// do right corner trig
			if (!rotatable) {
				rotation.setValue(0);
			}
			else {
				// The slide receives the time in seconds along with the angle.
				rotation.add(SystemClock.uptimeMillis() / 1000.0, curAngle);
			}
			
			// use rotation offset and circle value
			double offsetAngle = curAngle - rotation.getValue() - (Math.PI);
			int touchIndex = (int) (offsetAngle / arcLength);
			
			if( event.getAction() == MotionEvent.ACTION_DOWN)
			{
				setPressed(touchIndex, true);
			}
			
			// Dragging beyond the threshold releases the press, so lifting the finger will not
			// select anything.
			if (startTouch.dis2(curTouch) > (threshold * threshold)) { // moved too far, not a click
				setPressed(pressedIndex, false);
			}
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				touching = false;
				rotation.beginSliding();
				
				// A short tap also stops any slide.
				if(touchDiff.length() < threshold) { //touched only (don't allow rotation then)
					rotation.setValue(rotation.getValue()); //stop rotation
				}

				// The press becomes a selection only if the slide has stopped and the press
				// survived, and only when a delegate is set.
				if(!rotation.isMoving()) {
					if (pressedIndex >= 0) {
						if(delegate != null) {
							setSelectedIndex(pressedIndex);
						}
					}
				}
				setPressed(pressedIndex, false);
			}
			
			scheduleRedraw();
    	}
    	
    	return true; // consume the event even if nothing was clicked
    }
    
    
	/**
	 * -1 marks it as not yet computed.
	 */
	static double threshold = -1;
	/**
	 * Negative values become -1. The delegate is told on every call, even when the index is
	 * unchanged. The overlay gets its arc on the next updateBounds, which run performs.
	 */
	public void setSelectedIndex(int i) {
		selectedIndex = i;
		if(selectedIndex < 0)
			selectedIndex = -1;
		if(delegate != null)
			delegate.onSelected(this, selectedIndex);
	}
	
	/**
	 * The outer radius follows the bounds width, replacing any value set earlier through
	 * setEndRadius or loadState.
	 */
	@Override
	public void onBoundsChange(Rect bounds)
	{
		//update endLength too
		 endLength = bounds.width();
		if(background != null)
		{
			background.setBounds(bounds);
		}
		updateBounds();
	}

	/**
	 * The flag is cleared first so that draw's scheduleRedraw can queue the next frame; the bounds
	 * are recomputed from the new rotation before invalidating.
	 */
	@Override
	public void run()
	{
		mRedrawScheduled = false;
		rotation.update();
		currentRotation = rotation.getValue();

		updateBounds();
		invalidateSelf();
	}

}
