/*
 * A View that hosts a WheelDrawable. It sizes the drawable to the view, draws it in onDraw and
 * hands it every touch event. Its drawable callback links the wheel's frame scheduling to the
 * view's message queue. Selections that come back through Delegate become OnClickListener calls,
 * paired with an optional id taken from a parallel array. Construction sets up placeholder labels,
 * which callers replace through the option setters.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

public class WheelMenu extends View implements WheelDrawable.Delegate
{
	WheelDrawable wheel;
	boolean didInit = false;
	
	public WheelMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		initWheelMenu();
	}

	public WheelMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWheelMenu();
	}

	public WheelMenu(Context context) {
		super(context);
		initWheelMenu();
	}

	protected static final String TAG = "WheelMenu";

	@SuppressLint("NewApi")
	public void initWheelMenu() {
		// In edit mode wheel stays null, which is why onDraw and onSizeChanged check edit mode too.
		if(isInEditMode()) return;
		
		Log.d(TAG, "wheel initWheelMenu");
		// A second initialisation would create a second wheel, so it throws instead.
		if(didInit) throw new RuntimeException("already init");
		if(DeviceInfo.getAPILevel() >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		didInit = true;
		wheel = new WheelDrawable(getContext());

		String[] options = { "use", "WheelMenu.setText(...)", ":)", "lots of text", "fun" };
		setTextOptions(options, null);

		setClickable(true);
		setBackgroundColor(Color.TRANSPARENT); 
		setBackgroundDrawable(null);
		
		// The wheel passes its frame delay as when, so postDelayed treats it as a delay.
		drawableCallback = new Drawable.Callback() {
			
			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {
				WheelMenu.this.removeCallbacks(what);
			}
			
			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when) {
				WheelMenu.this.postDelayed(what, when);
			}
			
			@Override
			public void invalidateDrawable(Drawable who) {
				WheelMenu.this.invalidate();
			}
		};
		
		
		wheel.setCallback(drawableCallback);
		
		wheel.delegate = this;
	}
	
	/** callback that forwards the wheel's scheduling and invalidation to this view */
	Drawable.Callback drawableCallback;

    /**
     * Fits every item into the quarter: 5 items get π/10 each, and updateLimits then leaves no
     * room to rotate.
     */
    public void fitArc() {
    	double len = (Math.PI/2) / wheel.items.length;
    	setArcLength(len);
    }
    
    /**
     * Accepts fractional counts, so a partial segment can be left showing.
     */
    public void setArcLengthForSegments(double numSegments) {
    	double len = (Math.PI/2) / numSegments;
    	setArcLength(len);
    }

    public void setArcLength(double radians) {
    	wheel.setArcLength(radians);
    }
    
    /**
     * Item arcs change only at the next updateBounds, for example on the next frame or size
     * change.
     */
    public void setStartRadius(double start) {
    	wheel.startLength = start;
    	invalidate();
    }
    
    /**
     * Overwritten by the width on the next size change.
     */
    public void setEndRadius(double end) {
    	wheel.endLength = end;
    	invalidate();
    }
    
    
    /**
     * Parallel to the options by index and may be null.
     */
    Object[] optionIds;
	public void setTextOptions(String[] options, Object[] ids)
	{
		wheel.setTextOptions(options);
		optionIds = ids;
		invalidate();
	}
	
	public void setImageOption(ArcDrawable drawable)
	{
		wheel.setImage(drawable);
		invalidate();
	}
	
	public void setDrawableOptions(ArcDrawable[] drawables, Object[] ids)
	{
		wheel.setDrawableOptions(drawables);
		optionIds = ids;
	}
	
    public void setRotatable(boolean r) {
    	wheel.rotatable = r;
    }
    
    /**
     * Mirrors the last index reported by the wheel.
     */
    int selectedIndex;
    OnClickListener mOnClickListener;
    public static interface OnClickListener {
	    public void onClick(WheelMenu menu, int index, Object id);
    }
    
    public void setOnClickListener(OnClickListener mOnClickListener) {
    	this.mOnClickListener = mOnClickListener;
    }
    
    public int getClickedIndex() {
    	return wheel.selectedIndex;
    }
    
    public WheelDrawable.State saveState()
    {
		return wheel.saveState();
	}
    
    public void loadState(WheelDrawable.State state)
    {
		wheel.loadState(state);	
	}
    
    public void resetState() {
    	wheel.resetState();
    }
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if(isInEditMode()) return;
		wheel.draw(canvas);
		
	}
	
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		if(isInEditMode()) return;
		// Triggers the wheel's onBoundsChange, which sets the outer radius to w.
		wheel.setBounds(0, 0, w, h);
	}
	
	public void setSelectedIndex(int index) {
		wheel.setSelectedIndex(index);
	}
	
	public void setHightlightSelected(boolean yes) {
		wheel.highlightSelected = yes;
	}
	Vector2D touchPoint = new Vector2D();
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		touchPoint.set(event.getX(), event.getY());
		return wheel.onTouchEvent(event);
	}
	
	/**
	 * The id is null when no ids were given, when the array is too short, or when the index is -1.
	 */
	@Override
	public void onSelected(WheelDrawable wheel, int index) {
		selectedIndex = index;
		if (mOnClickListener != null) {
			Object id = null;
			if (optionIds != null && index >= 0 && optionIds.length > index)
				id = optionIds[index];
			mOnClickListener.onClick(this, selectedIndex, id);
		}
	}
	
	/**
	 * Last seen value of isShown(), so only real visibility changes act; becoming shown restarts
	 * the wheel's frame loop.
	 */
	boolean isShown = false;
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		if(isShown() != isShown)
		{
			isShown = isShown();
			if(isShown)
			{
				wheel.scheduleRedraw();
			}
		}
	}
	
}
