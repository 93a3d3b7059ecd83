/*
 * Builds a drawing-tool panel in code: a top row of eraser, small, medium and large pen buttons
 * and a close button, stacked above a PenLayout colour picker, and keeps it hidden until shown
 * from outside. The eraser, size and colour choices live in isEraser, penSize (0 small, 1 medium,
 * 2 large) and colorSelected, and every change to them is reported through
 * Delegate.functionToolsSelect with all three values. The close button calls
 * closeDrawingToolLayout, which hides the panel and calls Delegate.closeDrawingTool. The click
 * handlers and onColorSelected call delegate directly, so it must be assigned before the panel can
 * be tapped.
 */
package com.selverel.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.hairstyles.common.R;
import com.selverel.utils.DeviceInfo;

/**
 * Acts as the PenLayout's delegate so that colour picks from the embedded picker pass through here
 * before reaching this panel's own delegate.
 */
public class DrawingToolLayout extends LinearLayout implements PenLayout.Delegate {

	protected static final String TAG = "DRAWING TOOL LAYOUT";
	/**
	 * Overwritten in init with the real screen width; button sides are screenWidth/16, so a
	 * 1080-pixel screen gives 67-pixel buttons.
	 */
	int screenWidth=1000;
	public LinearLayout paintPens;
	public PenLayout paintPenlayout;
	public LinearLayout functionButtons;
	public ImageView closeButton;
	ImageView eraser;
	ImageView smallPen;
	ImageView largePen;
	ImageView mediumPen;
	public boolean isEraser=false;
	public int penSize=1;
	public int colorSelected=Color.WHITE;
	/**
	 * Holds the PenLayout child that was highlighted when the eraser was switched on, so it can be
	 * triggered again when the eraser is switched off.
	 */
	int lastPenMember=5;
	public Delegate delegate;

	public DrawingToolLayout(Context context) {
		super(context);
		init();
		
		
	}
	public DrawingToolLayout(Context context,  AttributeSet attrs){
		super(context,attrs);
		init();
	
	}
	
	/**
	 * Acts only while visible, so repeated calls hide the panel and notify the delegate just once.
	 */
	public void closeDrawingToolLayout(){
		
			
			if (getVisibility()==View.VISIBLE) {
				this.setVisibility(View.INVISIBLE);
				this.invalidate();
				delegate.closeDrawingTool(this);
			}
			

	}
	public void init(){
		screenWidth=DeviceInfo.getScreenWidth();
		setClickable(true);
		paintPens=new LinearLayout(getContext());
		paintPens.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		paintPens.setLayoutParams(p);
		
		functionButtons=new LinearLayout(getContext());
		
		p=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		p.gravity=Gravity.RIGHT;
		functionButtons.setLayoutParams(p);
		functionButtons.setOrientation(LinearLayout.HORIZONTAL);
		
		// The close button gets its own params object with a 100-pixel left margin, which pushes
		// it away from the pen buttons.
		p=new LinearLayout.LayoutParams(screenWidth/16,screenWidth/16);
		p.gravity=Gravity.CENTER;
		p.setMargins(100, 5, 5, 5);
		closeButton=new ImageView(getContext());
		closeButton.setImageResource(R.drawable.closeicon);		
		closeButton.setLayoutParams(p);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawingToolLayout();
			}
		});
		paintPenlayout=new PenLayout(getContext(),true);
		paintPenlayout.delegate=this;
		
///////////////////// eraser////////////////////////
		int padding =DeviceInfo.dpToPixels(2);
		
		// This single params object is shared by the eraser and all three pen-size buttons.
		p=new LinearLayout.LayoutParams(screenWidth/16,screenWidth/16);
		p.gravity=Gravity.CENTER;
		p.setMargins(5, 5, 5, 5);
		
		eraser=new ImageView(getContext());
		// The state list swaps to the selected image while the button is pressed or focused; once
		// a click handler calls setImageDrawable, this list is replaced by a fixed image.
		StateListDrawable slDrawable = new StateListDrawable();
		slDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.eraserselected));
		slDrawable.addState(new int[] {-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.eraser));
		slDrawable.addState(new int[] {android.R.attr.state_focused}, getResources().getDrawable(R.drawable.eraserselected));
		eraser.setImageDrawable(slDrawable);
		
		eraser.setLayoutParams(p);
		eraser.setPadding(padding, padding, padding, padding);
		eraser.setClickable(true);
		eraser.setFocusable(true);
		eraser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Toggles the eraser. Switching it on clears the picker highlight and saves the
				// highlighted child; switching it off triggers that saved child again. The
				// delegate is told in both cases.
				if (!isEraser) {
					
					eraser.setImageDrawable(getResources().getDrawable(R.drawable.eraserselected));
					isEraser=true;
					
					paintPenlayout.disabloHighLight();
					lastPenMember=paintPenlayout.highlightedChild;
					
				}else {
					eraser.setImageDrawable(getResources().getDrawable(R.drawable.eraser));
					
					isEraser=false;
					paintPenlayout.triggerChild(lastPenMember);
					paintPenlayout.invalidate();
					
				}
				
				delegate.functionToolsSelect(DrawingToolLayout.this,isEraser,penSize,colorSelected);
			
			}
		});
		eraser.invalidate();
////////////////////////small pen/////////////////////////////
		padding =DeviceInfo.dpToPixels(8);
		
		
		smallPen=new ImageView(getContext());

		slDrawable = new StateListDrawable();
		slDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.intensityhighlighted));
		slDrawable.addState(new int[] {-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.intensity));
		slDrawable.addState(new int[] {android.R.attr.state_focused}, getResources().getDrawable(R.drawable.intensityhighlighted));
		smallPen.setImageDrawable(slDrawable);
		
		
		smallPen.setLayoutParams(p);
		smallPen.setPadding(padding, padding, padding, padding);
		smallPen.setClickable(true);
		smallPen.setFocusable(true);
////////////////// medium pen////////////////////////
		
		padding =DeviceInfo.dpToPixels(6);
		
		mediumPen=new ImageView(getContext());

		slDrawable = new StateListDrawable();
		slDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.intensityhighlighted));
		slDrawable.addState(new int[] {-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.intensity));
		slDrawable.addState(new int[] {android.R.attr.state_focused}, getResources().getDrawable(R.drawable.intensityhighlighted));
		mediumPen.setImageDrawable(slDrawable);
		
		
		mediumPen.setLayoutParams(p);
		mediumPen.setPadding(padding, padding, padding, padding);
		mediumPen.setClickable(true);
		mediumPen.setFocusable(true);
		
		
////////////////// large pen////////////////////////
		
		padding =DeviceInfo.dpToPixels(2);
		
		largePen=new ImageView(getContext());
		
		slDrawable = new StateListDrawable();
		slDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.intensityhighlighted));
		slDrawable.addState(new int[] {-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.intensity));
		slDrawable.addState(new int[] {android.R.attr.state_focused}, getResources().getDrawable(R.drawable.intensityhighlighted));
		slDrawable.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.intensityhighlighted));
		largePen.setImageDrawable(slDrawable);
		
		
		largePen.setLayoutParams(p);
		largePen.setPadding(padding, padding, padding, padding);
		largePen.setClickable(true);
		largePen.setFocusable(true);
		largePen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each size handler does nothing if its size is already chosen; otherwise it
				// resets only the previously chosen button's image. For example, with penSize 1,
				// tapping large resets medium, highlights large, sets penSize to 2 and reports
				// (isEraser, 2, colorSelected). The eraser state is left as it is.
				if (penSize!=2) {
					if (penSize==1) {
						mediumPen.setImageDrawable(getResources().getDrawable(R.drawable.intensity));
						mediumPen.invalidate();
					}else if (penSize==0) {
						
						smallPen.setImageDrawable(getResources().getDrawable(R.drawable.intensity));
						smallPen.invalidate();
					}
					largePen.setImageDrawable(getResources().getDrawable(R.drawable.intensityhighlighted));
					penSize=2;
					delegate.functionToolsSelect(DrawingToolLayout.this,isEraser,penSize,colorSelected);
				}
				
			}
		});
		
		largePen.invalidate();
		mediumPen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (penSize!=1) {
					if (penSize==0) {
						
						smallPen.setImageDrawable(getResources().getDrawable(R.drawable.intensity));
						smallPen.invalidate();
					}else if (penSize==2) {
						
						largePen.setImageDrawable(getResources().getDrawable(R.drawable.intensity));
						largePen.invalidate();
					}
					mediumPen.setImageDrawable(getResources().getDrawable(R.drawable.intensityhighlighted));
					
					penSize=1;
					
					Log.d(TAG, "triggered medium pen");
					delegate.functionToolsSelect(DrawingToolLayout.this,isEraser,penSize,colorSelected);
				}
				
			}
		});
		mediumPen.invalidate();
		smallPen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (penSize!=0) {
					if (penSize==1) {
						mediumPen.setImageDrawable(getResources().getDrawable(R.drawable.intensity));
						mediumPen.invalidate();
					}else if (penSize==2) {
						
						largePen.setImageDrawable(getResources().getDrawable(R.drawable.intensity));
						largePen.invalidate();
					}
					smallPen.setImageDrawable(getResources().getDrawable(R.drawable.intensityhighlighted));
					
					penSize=0;
					
					delegate.functionToolsSelect(DrawingToolLayout.this,isEraser,penSize,colorSelected);
				}
				
			}
		});
		smallPen.invalidate();
		// Puts the controls into the starting state of eraser off and medium selected, matching
		// the field defaults, so the images agree with the values.
		isEraser=false;
		eraser.setImageDrawable(getResources().getDrawable(R.drawable.eraser));
		eraser.invalidate();
		penSize=1;
		mediumPen.setImageDrawable(getResources().getDrawable(R.drawable.intensityhighlighted));
		mediumPen.invalidate();

		// Adds the buttons left to right in this order; the row goes above the colour picker
		// inside the vertical paintPens container.
		functionButtons.addView(eraser);
		functionButtons.addView(smallPen);
		functionButtons.addView(mediumPen);
		functionButtons.addView(largePen);		
		functionButtons.addView(closeButton);
		functionButtons.invalidate();
		
		paintPens.addView(functionButtons);
		paintPens.invalidate();
		paintPens.addView(paintPenlayout);
		paintPens.invalidate();
		addView(paintPens);
		invalidate();
       // Starts hidden, and closeDrawingToolLayout does nothing until something else makes the
       // panel visible.
       setVisibility(View.INVISIBLE);

	}

	/**
	 * Closing requests from the pen picker are ignored.
	 */
	@Override
	public void closePenTool(PenLayout penLayout) {
    
		
	}

	@Override
	public void onColorSelected(PenLayout penLayout, int penid, int color) {
		
		Log.d(TAG, "COLOR DRAWING TOOL LAYOUT FUNC TOOL SELECT TO BE CALLED");
		colorSelected=color;
		isEraser=false;
		eraser.setImageDrawable(getResources().getDrawable(R.drawable.eraser));
		eraser.invalidate();
		delegate.functionToolsSelect(DrawingToolLayout.this,isEraser,penSize,color);

		
	}
	
	/**
	 * Implemented by the owner of this panel to learn about closing and about changes to the
	 * eraser, size or colour.
	 */
	public  interface Delegate{
		
		public void closeDrawingTool(DrawingToolLayout drawingTool);
		/**
		 * intensity carries penSize (0 to 2); isEraser is true while erasing.
		 */
		public void functionToolsSelect(DrawingToolLayout drawingTool, boolean isEraser,
				int intensity,int colorSelected);
		
		
	}

}
