/*
 * Builds a soft-edged white mask of the brows, eyes and mouth, and a cropped copy of the face,
 * both in the coordinates of a face box. setFacebox stores the box and marks it current, and
 * requestFaceboxUpdate marks it stale. While the box is stale, getBrowEyeMouthMask returns null
 * and resetFaceLiftedFace only logs. Each feature path from FacePoints is scaled about a centre,
 * shifted by the box's top-left corner and drawn with a blur. The scratch path, rectangle and
 * matrix are shared by all three draw methods and overwritten on each call.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class FaceLift {

    final private String TAG = "FaceLift";
    Paint mBlurPaint, mBrowPaint;
    Matrix mOffsetMatrix;
    Path mTempPath;
    RectF mTempRect;
    Rect mFacebox;
    /**
     * True until a four-value box is set, and true again after requestFaceboxUpdate.
     */
    boolean mRequireUpdate;

    Canvas mFaceLiftedCanvas;
    Bitmap mFaceliftedFace;

    public FaceLift() {
        mBlurPaint = new Paint();
        mBlurPaint.setAntiAlias(true);
        mBlurPaint.setColor(Color.WHITE);
        mBrowPaint = new Paint();
        mBrowPaint.setStyle(Paint.Style.STROKE);
        mBrowPaint.setColor(Color.WHITE);
        mBrowPaint.setStrokeCap(Paint.Cap.ROUND);

        mTempPath = new Path();
        mTempRect = new RectF();

        mOffsetMatrix = new Matrix();

        mFacebox = new Rect();
        mRequireUpdate = true;
    }

    public void setFacebox(int[] coords) {
        // Coordinates are left, top, right, bottom. Any other array, or null, leaves both the box
        // and the stale flag unchanged.
        if (coords != null && coords.length == 4) {
            mFacebox.left = coords[0];
            mFacebox.top = coords[1];
            mFacebox.right = coords[2];
            mFacebox.bottom = coords[3];
            mRequireUpdate = false;
        }
    }

    public Bitmap getBrowEyeMouthMask(FacePoints fps){
        Bitmap mask = null;
        if(fps != null && !mRequireUpdate){
            int w = mFacebox.width();
            int h = mFacebox.height();
            // A zero-width or zero-height box yields no bitmap, so the method returns null.
            if(w != 0 && h != 0){
                mask = Bitmap.createBitmap(w, h,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mask);
                float avgEyeHeight = 0;
                float eyeHeight = 0;

                // Eyes are drawn first because their box heights set the brow stroke width. For
                // example, heights 20 and 24 give a 22-pixel stroke with a blur radius of 5.5.
                eyeHeight = drawEyeMask(canvas, fps, true);
                avgEyeHeight += eyeHeight;

                eyeHeight = drawEyeMask(canvas, fps, false);
                avgEyeHeight += eyeHeight;
                // average eye height is used as the brow stroke width
                avgEyeHeight /= 2.0f;

                drawBrowMask(canvas, fps, avgEyeHeight, true);
                drawBrowMask(canvas, fps, avgEyeHeight, false);

                drawMouthMask(canvas, fps);
            }
        }
        return mask;
    }

    public Rect getFacebox(){
        if(mRequireUpdate){
            Log.w(TAG, "Facebox needs to be updated.");
        }
        // Returns the stored Rect itself, so any change a caller makes alters the box used for
        // later drawing.
        return mFacebox;
    }

    public Bitmap getFaceliftedFace() {
        return mFaceliftedFace;
    }

    private void drawBrowMask(Canvas canvas, FacePoints fps, float height, boolean isRightBrow) {
        float scaleX = 1.1f, scaleY = 1.0f;

        fps.getBrowBox(mTempRect, isRightBrow);
        fps.getBrowPath(mTempPath, isRightBrow);

        mOffsetMatrix.reset();
        // These three steps scale the path about its box centre. The last translation then moves
        // it into face-box coordinates, so with a box left edge of 100, an x of 150 is shifted to
        // 50.
        mOffsetMatrix.postTranslate(-mTempRect.centerX(), -mTempRect.centerY());
        mOffsetMatrix.postScale(scaleX, scaleY);
        mOffsetMatrix.postTranslate(mTempRect.centerX(), mTempRect.centerY());
        mOffsetMatrix.postTranslate(-mFacebox.left, -mFacebox.top);
        mTempPath.transform(mOffsetMatrix);

        mBrowPaint.setStrokeWidth(height);
        mBrowPaint.setMaskFilter(new BlurMaskFilter(height / 4.0f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(mTempPath, mBrowPaint);
    }

    private float drawEyeMask(Canvas canvas, FacePoints fps, boolean isRightEye) {
        float scaleX = 1.4f, scaleY = 1.8f;

        fps.getEyeBox(mTempRect, isRightEye);
        fps.getEyePath(mTempPath, isRightEye);

        // shift the scaling centre sideways by a fifth of the eye width
        float cx = mTempRect.centerX();
        float cy = mTempRect.centerY();
        float w = mTempRect.width();
        // For an eye box 50 wide, the scaling centre moves right by 10 for the right eye and left
        // by 10 for the left eye.
        w /= 5.0f;
        if(isRightEye){
            cx += w;
        } else {
            cx -= w;
        }

        mOffsetMatrix.reset();
        mOffsetMatrix.postTranslate(-cx, -cy);
        mOffsetMatrix.postScale(scaleX, scaleY);
        mOffsetMatrix.postTranslate(cx, cy);
        mOffsetMatrix.postTranslate(-mFacebox.left, -mFacebox.top);
        mTempPath.transform(mOffsetMatrix);

        // The blur radius and the returned height both come from the untransformed eye box, since
        // only the path is scaled.
        float blurRadius = Math.min(mTempRect.width(), mTempRect.height()) / 6.0f;
        mBlurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(mTempPath, mBlurPaint);

        float eyeHeight = mTempRect.height();
        return eyeHeight;
    }

    private void drawMouthMask(Canvas canvas, FacePoints fps) {
        float scaleX = 1.1f, scaleY = 1.1f;

        fps.getOuterLipBox(mTempRect);
        fps.getOuterLipPath(mTempPath);

        mOffsetMatrix.reset();
        mOffsetMatrix.postTranslate(-mTempRect.centerX(), -mTempRect.centerY());
        mOffsetMatrix.postScale(scaleX, scaleY);
        mOffsetMatrix.postTranslate(mTempRect.centerX(), mTempRect.centerY());
        mOffsetMatrix.postTranslate(-mFacebox.left, -mFacebox.top);
        mTempPath.transform(mOffsetMatrix);

        // A lip box of 60 by 30 gives a blur radius of 30 / 8 = 3.75.
        float blurRadius = Math.min(mTempRect.width(), mTempRect.height()) / 8.0f;
        mBlurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(mTempPath, mBlurPaint);
    }

    public void resetFaceLiftedFace(Bitmap face){
        if(mRequireUpdate){
            Log.w(TAG, "Facebox needs to be updated.");
        } else {
            int w = mFacebox.width();
            int h = mFacebox.height();
            // The bitmap and its canvas are reallocated only when the box size changes. Otherwise
            // the old ones are reused and the new crop is drawn over them.
            if(mFaceliftedFace == null || mFaceliftedFace.getWidth() != w || mFaceliftedFace.getHeight() != h){
                mFaceliftedFace = Bitmap.createBitmap(w, h, face.getConfig());
                mFaceLiftedCanvas = new Canvas(mFaceliftedFace);
            }

            // Drawing at the negative box corner puts the box's top-left pixel at 0,0, so only the
            // face-box region lands in the bitmap.
            mFaceLiftedCanvas.drawBitmap(face, -mFacebox.left, -mFacebox.top, null);
        }
    }

    public void requestFaceboxUpdate(){
        mRequireUpdate = true;
    }
}
