/*
 * Centres a GPUImageView inside a FrameLayout and sizes it to the largest box that keeps the
 * bitmap's aspect ratio. setImage records the bitmap size and asks for a relayout; onMeasure then
 * measures once to learn the frame's size, lets autoFit rewrite the child's layout params, and
 * measures again so the child takes that size.
 */
package com.selverel.gpu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class AutoFitGPUImageView extends FrameLayout
{
	final static String TAG = AutoFitGPUImageView.class.getSimpleName();
	
	GPUImageView mGPUImageView; 
    int	mBitmapWidth, mBitmapHeight;
    
	public AutoFitGPUImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mGPUImageView = new GPUImageView(getContext());
		mGPUImageView.setScaleType(GPUImage.ScaleType.FIT_INSIDE);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(mGPUImageView, params);
		// -1 marks that there is no bitmap, so autoFit leaves the child alone.
		mBitmapWidth = mBitmapHeight = -1;
	}
	
	public void requestRender()
	{
		mGPUImageView.requestRender();
	}
	
	public void setFilter(final GPUImageFilter filter)
	{
		mGPUImageView.setFilter(filter);
	}
	
	public void setImage(Bitmap bmp)
	{
		mGPUImageView.deleteImage();
        mGPUImageView.setImage(bmp);
        if(bmp==null)
        {
        	mBitmapWidth = mBitmapHeight = -1;
        }
        else
        {
        	mBitmapWidth = bmp.getWidth();
        	mBitmapHeight = bmp.getHeight();
        }
        autoFit();
        requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// The first pass supplies the measured size autoFit reads; the second re-measures the
		// child with the updated params.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		autoFit();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	// resize the image view to the largest size that keeps the bitmap's aspect ratio
	void autoFit()
	{
		if(mBitmapWidth>0 && mBitmapHeight>0 && getMeasuredWidth()>0 && getMeasuredHeight()>0)
		{
			double rw, rh, r;
			rw = getMeasuredWidth()/(double)mBitmapWidth;
			rh = getMeasuredHeight()/(double)mBitmapHeight;
			// The smaller ratio keeps the whole bitmap inside: a 1080x1920 frame with a 2000x1000
			// bitmap gives rw 0.54 and rh 1.92, so the child becomes 1080x540.
			r = Math.min(rw, rh);
			int width = (int) (mBitmapWidth*r);
			int height = (int) (mBitmapHeight*r);
			Log.d(TAG, "autoFit "+mBitmapWidth+" x "+mBitmapHeight+" | "+getWidth()+" x "+getHeight()+" | "+getMeasuredWidth()+" x "+getMeasuredHeight()+" | "+width+" x "+height);
			// The params are changed in place, so they only apply on the next measure pass.
			mGPUImageView.getLayoutParams().width = width;
			mGPUImageView.getLayoutParams().height = height;
		}
	}
}
