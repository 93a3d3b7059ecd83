/*
 * Builds a soft-edged alpha mask of the open mouth's inner-lip area for teeth whitening. The mask
 * is cached, and it is rebuilt only on the first getTeethMask call after requestMaskUpdate. The
 * mask is sized to getTeethRegionRect, whose top-left corner places it on the face.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class TeethWhiten {

    /* images */
	Bitmap mTeethMask;

    /* region */
	RectF mTeethRegion = new RectF();

    /* helper objects to avoid memory allocation */
    Path mInnerLipPath = new Path();
    Matrix mOffsetMatrix = new Matrix();
    Paint mBlurPaint = new Paint();

    /* status */
    boolean mRequireUpdate;
	
	public TeethWhiten() {
        mBlurPaint.setColor(Color.WHITE);
		mRequireUpdate = true;
	}
	
	public Bitmap getTeethMask(FacePoints fps) {
		// The flag is cleared even when nothing was drawn, such as with the mouth closed, so the
		// earlier mask (or null) is returned until the next requestMaskUpdate.
		if (mRequireUpdate) {
			updateTeethMask(fps);
			mRequireUpdate = false;
		}		
		return mTeethMask;
	}
	
	public RectF getTeethRegionRect() {
		return mTeethRegion;
	}

	public void requestMaskUpdate() {
		mRequireUpdate = true;
	}
	
	private boolean updateTeethMask(FacePoints fps) {
        boolean updated = false;

        if (fps.getIsMouthOpen() == true) {
            fps.getInnerLipBox(mTeethRegion);
            // Edges are truncated to whole pixels so the bitmap size and the path offset agree;
            // for example, left 10.7 becomes 10.
            mTeethRegion.left = (int)(mTeethRegion.left);
            mTeethRegion.top = (int)(mTeethRegion.top);
            mTeethRegion.right = (int)(mTeethRegion.right);
            mTeethRegion.bottom = (int)(mTeethRegion.bottom);

            int regionWidth = (int) mTeethRegion.width();
            int regionHeight = (int) mTeethRegion.height();

            if (regionWidth > 0 && regionHeight > 0) {
                mTeethMask = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mTeethMask);

                /* move the inner lip path into the region's coordinates */
                fps.getInnerLipPath(mInnerLipPath);
                mOffsetMatrix.reset();
                // Shifts the path so the region's top-left corner maps to (0,0) in the mask
                // bitmap.
                mOffsetMatrix.setTranslate(-mTeethRegion.left, -mTeethRegion.top);
                mInnerLipPath.transform(mOffsetMatrix);

                // The blur scales with the smaller side; for example, an 80×40 region gives a
                // radius of 5. INNER feathers only inside the filled lip shape.
                float blurRadius = Math.min(regionWidth, regionHeight) / 8.0f;
                mBlurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.INNER));
                canvas.drawPath(mInnerLipPath, mBlurPaint);

                updated = true;
            }
        }

        return updated;
	}
}
