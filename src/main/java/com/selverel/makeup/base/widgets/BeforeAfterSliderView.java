/*
 * Shows two same-sized images through one pan and zoom transform, with the before image left of a
 * vertical divider and the after image right of it, each with a text label. The ScrollZoomView
 * parent reports its transform through onMatrixChanged, which copies it for drawing and rescales
 * the labels. onTouchEvent decides for each gesture whether a drag moves the divider or goes to
 * the parent. onSizeChanged sets the base label size and the divider limits that the scaling and
 * clamping depend on.
 */
package com.selverel.makeup.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.hairstyles.common.R;
import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMoveAllGesture;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

public class BeforeAfterSliderView extends ScrollZoomView implements TouchMoveAllGesture.OnStartedListener,
		TouchMoveAllGesture.OnUpdatedListener {
	static final String TAG = BeforeAfterSliderView.class.getSimpleName();
	Drawable before;
	Drawable after;
	double split = 0.5;	// between 0 and 1
	Matrix matrix = new Matrix();			// matrix that positions the images
	Matrix inverse = new Matrix();			// matrix that maps points from screen to image coordinates
	Paint linePaint = new Paint();
	Paint textPaint = new Paint();
	TouchMoveAllGesture touchMove = new TouchMoveAllGesture();
	TouchEvent touchEvent = new TouchEvent();
	double startXSplit = 0.5;	// used for gesture dragging...
	/**
	 * -1 marks the base label size as unset; onSizeChanged fills it in once, and updateTextSize
	 * skips scaling until then.
	 */
	float textSize = -1;
	float padding = DeviceInfo.dpToPixels(5);
	String beforeText;
	String afterText;
	float[] matrixValueHolder;

	public BeforeAfterSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchMove.setOnStartedListener(this);
		touchMove.setOnUpdatedListener(this);

		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.BLACK);

		autoFitMethod = 3;
		
		beforeText = getResources().getString(R.string.before);
		afterText = getResources().getString(R.string.after);
		matrixValueHolder = new float[9];

	}

	public void setImageBitmaps(Bitmap beforeImage, Bitmap afterImage) {
		BitmapDrawable bd = null, ad = null;
		if (beforeImage != null)
			bd = new BitmapDrawable(getResources(), beforeImage);
		if (afterImage != null) 
			ad = new BitmapDrawable(getResources(), afterImage);
		setImageDrawables(bd, ad);
	}
	
	
	/**
	 * Both drawables must be null together or non-null together and have the same intrinsic size,
	 * because one content size and one matrix place both. The old drawables lose this view as
	 * their callback, so they stop invalidating it.
	 */
	public void setImageDrawables(Drawable before, Drawable after) {
		// sanity
		if (before == null && after != null || before != null && after == null)
			throw new RuntimeException("before and after must be null together");
		if (before != null && after != null) {
			if (before.getIntrinsicWidth() != after.getIntrinsicWidth())
				throw new RuntimeException("before width != after width");
			if (after.getIntrinsicHeight() != before.getIntrinsicHeight())
				throw new RuntimeException("after height != before height");
		}
		if (this.before != null)
			this.before.setCallback(null);
		if (this.after != null) 
			this.after.setCallback(null);

		this.before = before;
		this.after = after;

		if (this.before != null) {
			this.before.setBounds(0, 0, before.getIntrinsicWidth(), before.getIntrinsicHeight());
			this.before.setCallback(this);
		}
		if (this.after != null) {
			this.after.setBounds(0, 0, after.getIntrinsicWidth(), after.getIntrinsicHeight());
			this.after.setCallback(this);
		}

		// update the size knowledge so we can autofit
		if (this.before != null && this.after != null) {
			setContentSize(before.getIntrinsicWidth(), after.getIntrinsicHeight());
			fitContents();
			split = 0.5;
		}
		invalidate();
	}

	public Rect getTextRect(String text) {
		Rect rect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rect);
		return rect;
	}

	public double getXSplit() {
		return getWidth() * split;
	}

	public Bitmap getAfterBitmap() {
		return (after != null) ? ((BitmapDrawable)after).getBitmap() : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int xsplit = (int)Math.round(getWidth() * split);

		// draw the before
		int saveCount = canvas.save();
		// The divider x is in screen pixels, so width 1080 at split 0.5 gives 540. The clip is set
		// before concat, so it is in screen pixels while the image and label after it are in image
		// pixels; each image is drawn whole, but only its side of the divider shows.
		canvas.clipRect(0, 0, xsplit, getHeight());
		canvas.concat(matrix);

		if (before != null) {
			before.draw(canvas);

			Rect rect = getTextRect(beforeText);
			// The label is centred at a quarter of the image width, with its baseline one text
			// height plus padding above the image bottom; the after label sits at three quarters.
			canvas.drawText(beforeText, before.getIntrinsicWidth()/4 - rect.centerX(), 
					before.getIntrinsicHeight() - rect.height() - padding, textPaint);
		}

		canvas.restoreToCount(saveCount);

		// draw the after
		saveCount = canvas.save();
		canvas.clipRect(xsplit, 0, getWidth(), getHeight());
		canvas.concat(matrix);
		if (after != null) {
			after.draw(canvas);

			Rect rect = getTextRect(afterText);
			canvas.drawText(afterText, 
					after.getIntrinsicWidth()/4*3 - rect.centerX(), 
					after.getIntrinsicHeight() - rect.height() - padding, textPaint);
		}

		canvas.restoreToCount(saveCount);

		// It is drawn after restore, so the divider stays a full-height screen line that zoom does
		// not affect.
		canvas.drawLine(xsplit, 0, xsplit, getHeight(), linePaint);
	}


	@Override
	public void onMatrixChanged(Matrix matrix) {
		super.onMatrixChanged(matrix);

		this.matrix.set(matrix);
		matrix.invert(inverse);

		updateTextSize();
	}

	private void updateTextSize() {

		matrix.getValues(matrixValueHolder);
		if (textSize > -1) {
			// Dividing by the smaller zoom scale keeps the label a fixed size on screen: textSize
			// 40 at zoom 2 gives 20 image pixels, which show as 40 screen pixels.
			float size = textSize / Math.min(matrixValueHolder[Matrix.MSCALE_X], matrixValueHolder[Matrix.MSCALE_Y]);
			textPaint.setTextSize(size);
		}

	}

	double limitMin = 0;
	double limitMax = 1;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double x = getXSplit();

		touchEvent.onTouchEvent(event);

		// a touch that starts away from the slider line goes to the scroll view
		if (touchEvent.getLastAction() == MotionEvent.ACTION_DOWN) {
			touchMove.cancel();
			double xp = touchEvent.getX(0);
			double diff = Math.abs(xp - x);

			// A down more than 30dp from the divider cancels both trackers, so the event goes to
			// the parent instead of moving the divider.
			if (diff >= DeviceInfo.dpToPixels(30)) {
				touchEvent.cancel();
				touchMove.cancel();
			}

		}

		// A second finger cancels the divider drag and hands the gesture to the parent, so pinch
		// zoom works even when it starts on the divider.
		if (touchEvent.getPointerCount() >= 2) {
			touchEvent.cancel();
			touchMove.cancel();
		}

		if (touchEvent.getCanceled()) {
			return super.onTouchEvent(event);
		}
		touchMove.onTouchEvent(touchEvent);

		return true;
	}

	@Override
	public void onStarted(TouchMoveAllGesture touchMoveAllGesture) {
		startXSplit = split;
	}

	@Override
	public void onUpdated(TouchMoveAllGesture touchMoveAllGesture, Vector2D displacement) {
		// The drag in pixels becomes a fraction of the width: a start of 0.5, width 1000 and a
		// drag of 200 px give 0.7, which is then clamped.
		split = startXSplit + (displacement.x / getWidth());
		if (split < limitMin)
			split = limitMin;
		if (split > limitMax)
			split = limitMax;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// This runs only for the first size: the shorter side over 16, so 1080 by 1920 gives 67.5.
		// That value is kept as the on-screen label size and then divided by the current zoom.
		if (textSize < 0) {
			float s = w;
			if (s > h)
				s = h;
			float size = s / 16.f;
			textSize = size;
			textPaint.setTextSize(size);
			updateTextSize();
			invalidate();
		}
		
		// Keeps the divider at least 30dp from each edge: if 30dp is 90 px and w is 1000, the
		// limits are 0.09 and 0.91. The limits are recomputed on every size change.
		limitMin = (double)DeviceInfo.dpToPixels(30) / w;
		limitMax = 1 - (double)DeviceInfo.dpToPixels(30) / w;
	}


}
