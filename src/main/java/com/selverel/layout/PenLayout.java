/*
 * Shows a horizontal row of pen images, one per entry in colors, and turns touches along the row
 * into a highlighted pen and a chosen color. The pens are built once in init through addPens and
 * addPen, then resized on each onMeasure by updatePenSizes so every pen takes an equal share of
 * the width. The touch listener maps x to a pen index with findHighLightedChild and marks that pen
 * through triggerChild. On release it reports to the Delegate, either as a selection or as a close
 * request, depending on show and closable.
 */
package com.selverel.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.hairstyles.common.R;
import com.selverel.utils.DeviceInfo;

public class PenLayout extends LinearLayout {
	/**
	 * The index of the highlighted pen. It starts at 0.
	 */
	public int highlightedChild;
	/**
	 * Only the low 24 bits of each source value are kept, so the last entry, which has no alpha
	 * byte, still ends up opaque after the static block.
	 */
	private static long[] colors_ = { 0xffffffffL,
			0xff00edfbL, 0xff1caeefL, 0xff1c7dd6L, 0xff2161e9L, 0xff231be5L,
			0xff0e0b97L, 0xff5813e6L, 0xffa268e6L, 0xffa662a5L, 0xff5d0460L,
			0xff9c7000L, 0xffedc768L, 0xff34d87bL, 0xff1f5c00L, 0x222222L };

	/**
	 * Filled by the static block when the class loads; its length sets both the number of pens and
	 * the divisor used for pen width and touch mapping.
	 */
	static int[] colors= new int[colors_.length];

	private int padding = 3;
	private int width, height;
	private int thickness = 8;

	private int border = 10;
	
	public Delegate delegate;
	   /**
	    * For a layout that is not closable, this alternates each release: one release selects a
	    * color and sets show, and the next calls closePenTool and clears it.
	    */
	   boolean show = false;
	    
	    public static interface Delegate
	    {
	    	void closePenTool(PenLayout pen);
	    	void onColorSelected(PenLayout pen, int winner, int color);
	    }
	    
		public void setShow(boolean s)
		{
			show= s;
		}
		
		/**
		 * Only the first constructor sets this, so a layout inflated from XML keeps false.
		 */
		private boolean closable;
		
	    public PenLayout(Context context, boolean Closable)
	    {
	        super(context);
	        init();
	        closable = Closable;
	    }
	    
	    public PenLayout(Context context, AttributeSet aSet)
	    {
	        super(context, aSet);
	        init();
	    }

	private String TAG ="Layout Drawable";

	@TargetApi(11)
	void init() {
		// setLayerType exists only from API 11, so older devices skip the software layer.
		if (DeviceInfo.getAPILevel() >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setDrawingCacheEnabled(false);

		// pen view default size
		width = 0;
		height = 0;

		setClickable(true);
		setFocusable(true);


		touchDown = false;
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int xPosition = (int) event.getX();
				int yPosition = (int) event.getY();
				View view = v;
				boolean returnedValue = true;

				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

					touchDown = true;

					if (xPosition >= 0 && xPosition < view.getWidth()) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Remembered so that a gesture that leaves the row can restore the pen
							// highlighted before it began.
							oldColorIndex = highlightedChild;
						}

						highlightedChild = findHighLightedChild(xPosition);

						// oldColorIndex starts at -1, so on the very first touch the newly found
						// pen becomes the fallback.
						if (oldColorIndex < 0) {
							oldColorIndex = highlightedChild;
						}

						triggerChild(highlightedChild);
						invalidate();
					} else {
						// Outside the row's width the earlier pen is restored and false is
						// returned, which under the OnTouchListener contract leaves the event to
						// the view's own handling.
						highlightedChild = oldColorIndex;
						triggerChild(highlightedChild);
						returnedValue = false;
					}
				} else if (touchDown && event.getAction() == MotionEvent.ACTION_UP) {

					// Unlike the down/move check, this also tests y and treats an x or y of
					// exactly 0 as outside; a release outside the row reverts to oldColorIndex
					// without notifying the delegate.
					if (xPosition > 0 && yPosition > 0 && xPosition < view.getWidth() && yPosition < view.getHeight()) {

						Log.d(TAG, "COLOR UP CALLED!!!!!!!");

						highlightedChild = findHighLightedChild(xPosition);
						if(show && !closable) {
							show = false;
							delegate.closePenTool((PenLayout)view);
						} else {
							if (delegate != null) {
								show=true;
								Log.d(TAG, "COLOR SELECT CALLED!!!!!!!");
								delegate.onColorSelected((PenLayout) view, findHighLightedChild(xPosition), colors[findHighLightedChild(xPosition)]);
							} else {
								Log.d(TAG, "COLOR DELEGATE IS NULL!!!");
								returnedValue = false;
							}
						}
					} else {
						highlightedChild = oldColorIndex;
						triggerChild(highlightedChild);
					}
				} else {
					returnedValue = false;
				}
				return returnedValue;
			}
		});
		addPens();
	}

	   /**
	    * Selects a pen from code, highlighting it and notifying the delegate as a release would,
	    * without changing show; index must be valid for both colors and the children.
	    */
	   public void setColorIndex(int index)
       {
               highlightedChild = index;
               triggerChild(index);
               if(delegate!=null)
                       delegate.onColorSelected(this, index, colors[index]);
       }


	private boolean touchDown;
	int oldColorIndex = -1;
	/**
	 * Maps x proportionally onto the pen count and clamps the result to the children. Example: 16
	 * colors on an 800-pixel row with x = 410 gives 16*410/800 = 8 by integer division. Needs a
	 * non-zero width, so it only works after layout.
	 */
	public int findHighLightedChild(int xPosition){
		int child = (colors.length * xPosition) / this.getWidth();
		if (child>= getChildCount()){
			child = getChildCount()-1;
		} else if (child< 0){
			child=0;
		}
		return child;
	}


	public void disabloHighLight() {
		for (int i=0; i<getChildCount(); i++) {
			((PenDrawable)((ImageView)getChildAt(i)).getDrawable()).touchOver = false;
			((PenDrawable)((ImageView)getChildAt(i)).getDrawable()).invalidateSelf();
		}
	}//end of disabloHighLight

	/**
	 * Every pen is cleared first, so exactly one pen is marked; each child must be an ImageView
	 * holding a PenDrawable.
	 */
	public void triggerChild(int child) {
		disabloHighLight();

		Log.d(TAG, "child total = "+ getChildCount() +" child at "+ child);

		((PenDrawable)((ImageView)getChildAt(child)).getDrawable()).touchOver = true;
		((PenDrawable)((ImageView)getChildAt(child)).getDrawable()).invalidateSelf();
	}//end of triggerChild

	Paint paint = new Paint();
	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(0x8fffff00);
	}


	void addPens() {
		// The pens start at 1x1 because no width is known yet; updatePenSizes replaces these sizes
		// at the first measure.
		height = 1;
		width = 1;

		loadPenBitmaps();
		for (int i=0; i<colors.length; i++) {
			addPen(colors [i]);
		}//end of for

		invalidate();
	}//end of addPens

	/**
	 * Example: w = 800 with 16 colors gives a width of 50. If the tip is 20 wide and its height
	 * plus 50 dp is 80, ratio is 4 and height is 200; adding 2.5 * padding (7.5) truncates to 207.
	 * penTip must already be loaded, which addPens in init ensures.
	 */
	void updatePenSizes(int w) {

		int penHeight = 0;
		penHeight+= penTip.getHeight();
		penHeight+= DeviceInfo.dpToPixels(50);

		int tipWidth = 0;
		tipWidth += penTip.getWidth();
		float ratio = (float) penHeight / tipWidth;

		width = w;


		Log.d(TAG, "width screen = " + width);

		Log.d(TAG, "colors . length  = "+ colors.length);
		width  =width  / colors.length;

		height  = (int) (width * ratio);



		height = (int) (height + 2.5 * padding);

		Log.d(TAG, "pen size " + width + " x " + height);

		for (int i=0; i<getChildCount(); ++i) {
			View v = getChildAt(i);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = width;
			lp.height = height;
			v.setLayoutParams(lp);
		}//end for
	}//end of updatePenSizes

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		updatePenSizes(w);

		// The pens are resized before this call so that the LinearLayout measures them with their
		// updated layout params.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}//end of onMeasure

	Bitmap penTip= null, penBottom= null;

	/**
	 * Each bitmap is decoded only on first use, and every pen shares the same two instances.
	 */
	void loadPenBitmaps() {
		//load tip
		if(penTip == null){
			penTip= BitmapFactory.decodeResource(getResources(), R.drawable.pentip);
		}//end of if have not loaded yet

		//load bottom
		if(penBottom == null){
			penBottom= BitmapFactory.decodeResource(getResources(), R.drawable.penbottom);
		}//end of if have not loaded yet

	}//end of loadPenBitmaps

	public void addPen(int color) {
		ImageView newPen = new ImageView(getContext());
		newPen.setPadding(padding, padding, padding, padding);

		PenDrawable newPenDrawable = new PenDrawable(color, border);

		loadPenBitmaps();
		newPenDrawable.setBmps(penTip,penBottom);

		newPen.setImageDrawable(newPenDrawable);
		LayoutParams lp = new LayoutParams(width, height);
		Log.d("HEIGHT","HEIGHT = " + height);
		lp.height=height;
		lp.width=width;
		newPen.setLayoutParams(lp);
		addView(newPen);
	}//end of addPen

	static {
		// Keeps the low 24 bits, forces full alpha, then swaps red and blue. Example: 0xff1caeef
		// stays 0xff1caeef after masking, then becomes 0xffefae1c after the swap.
		for (int i=0; i<colors.length; ++i) {
			colors[i] = (int) (colors_[i] & 0xffffff);
			colors[i] |= 0xff000000;

			// swap red and blue channels
			int c = colors[i];
			c = (c & 0xff000000) | ((c>>16) & 0xff)| ((c<<16) & 0xff0000)| (c & 0xff00);
			colors[i] = c;
		}//end of for
	}//end of static


}//end of public class PenLayout
