/*
 * Draws a pen icon: a tip bitmap scaled to the full bounds width with its aspect ratio kept, and a
 * body bitmap placed under it with a height of five times that width. Both bitmaps are multiplied
 * over a background colour inside an offscreen layer limited to the pen's area, and a yellow frame
 * is added while touchOver is set. setBmps and onBoundsChange compute tipBound, bottomBound and
 * height, and draw needs both bitmaps and both rectangles in place.
 */
package com.selverel.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class PenDrawable extends Drawable {
	private Bitmap penTip;
	private Bitmap penBottom;
	private Paint paint=new Paint();
	Paint tipPaint=new Paint();
	private int border;
	public Rect tipBound;
	public Rect bottomBound;
	public RectF wholeBound=new RectF();
	public int height=0;
	private int bgColor;
	public boolean touchOver=false;
	Path triangle= new Path();
	Paint highLightPaint=new Paint();
	Paint bgPaint=new Paint();
	
	/**
	 * Sets the tip first because the body rectangle starts at tipBound.bottom.
	 */
	public void setBmps(Bitmap tip,Bitmap bot){
		
		setTip(tip);
		setBottom(bot);
	}
	
	
	public PenDrawable (int backgroundColor,int border){
		super();
		paint.setDither(true);
		paint.setFilterBitmap(true);
		bgColor=backgroundColor;
		this.border       = border;
		tipPaint.setFilterBitmap(true);
		tipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		
	}
	
	public void setTip(Bitmap bmp){
		penTip=bmp;
		setTipSize();
		
		
	}
	
	public void setBottom(Bitmap bmp){
		penBottom=bmp;
		setBottomSize();
		
		
	}
	/**
	 * For example, a 40×20 tip at a bounds width of 60 gives a ratio of 0.5 and a tip height of
	 * 30.
	 */
	public void setTipSize(){
		if (penTip!=null) {
			
			
			int width=penTip.getWidth();
			int height=penTip.getHeight();
			float ratio=((float)height)/width;
			tipBound=new Rect();
			tipBound.left=getBounds().left;
			tipBound.top=getBounds().top;
			tipBound.right=getBounds().right;
			
			tipBound.bottom=tipBound.top+Math.round(tipBound.width()*ratio);
			Log.d("view drawable", "viewD_____________ tip height = "+(tipBound.bottom-tipBound.top));
		}
		
		
	}
	/**
	 * Needs tipBound to be computed already. With a width of 60, the body is 300 tall, so height
	 * becomes 30 + 300 = 330.
	 */
	public void setBottomSize(){
		if (penBottom!=null) {
			penBottom.getWidth();
			penBottom.getHeight();
			
			float ratio=5.0f;
			
			bottomBound=new Rect();
			bottomBound.left=getBounds().left;
			bottomBound.right=getBounds().right;
			bottomBound.top=tipBound.bottom;
			bottomBound.bottom=bottomBound.top+(int)(bottomBound.width()*ratio);
			Log.d("view drawable", "viewD tip height = "+tipBound.bottom+"  "+tipBound.top);
			Log.d("view drawable", "viewD bottom height = "+Math.round(bottomBound.width()*ratio));
			this.height=tipBound.bottom-tipBound.top+bottomBound.bottom-bottomBound.top;
		}
		
		
	}
	
	
	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		setTipSize();
		setBottomSize();

		triangle.rewind();
		triangle.lineTo(tipBound.left,tipBound.bottom);
		triangle.lineTo(tipBound.left+tipBound.width()/2,tipBound.top);
		triangle.lineTo(tipBound.right,tipBound.bottom);
		triangle.lineTo(tipBound.left,tipBound.bottom);
		triangle.close();
		
		
	}

	@Override
	public void draw(Canvas canvas) {

		int borderWidth=3;
		int height=5;
		bgPaint.setColor(bgColor);
		highLightPaint.setColor(Color.YELLOW);
		if (touchOver) {
			
			// The last argument, 5, sets the frame thickness in pixels.
			drawRectBorder(canvas, highLightPaint, borderWidth, getBounds().height(), getBounds().width(),height);
		}
		
		// wholeBound spans from the tip's top to the lower of the two bottoms, so the layer and
		// its background fill cover only the pen.
		wholeBound.set(tipBound);
		if (bottomBound.bottom>wholeBound.bottom) {
			wholeBound.bottom=bottomBound.bottom;
		}
		// Inside the layer, drawPaint fills only wholeBound with bgColor, and the MULTIPLY paint
		// then darkens that colour by the bitmaps; restore composites the result onto the canvas.
		canvas.saveLayer(wholeBound, null,Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.drawPaint(bgPaint);
		
		canvas.drawBitmap(penTip, null,tipBound, tipPaint);
		canvas.drawBitmap(penBottom, null, bottomBound, tipPaint);
		canvas.restore();
		
	}
	/**
	 * Each pass draws one rectangle ring one pixel further in, starting border pixels above and
	 * left of the canvas origin rather than the bounds origin. With a thickness of 5, the left
	 * edges fall at x = -5 to -1.
	 */
	private void drawRectBorder(Canvas canvas, Paint paint, int color, int bgHeight, int bgWidth, int border){
		int inside=-border;
		int width=bgWidth+border-1;
		int height=bgHeight+1;
		
	
		for(int i=0;i<border;i++){
			canvas.drawLine(inside+i, inside+i, inside+i,height-i,paint);
			canvas.drawLine(inside+i+1, inside+i, width-i, inside+i,paint);
			canvas.drawLine(inside+i, height-i, width-i+1, height-i,paint);
			canvas.drawLine(width-i, inside+i, width-i, height-i,paint);
			
		}
		
	}

	/**
	 * Alpha and colour filters have no effect on drawing.
	 */
	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {

		return PixelFormat.OPAQUE;
	}


}
