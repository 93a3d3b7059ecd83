// Stand-in for GPUImage's GPUImageView (a GLSurfaceView showing a filtered image). There is no GPU
// on the host: the view draws the image unfiltered, fitted inside its bounds (FIT_INSIDE, the only
// scale type).
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class GPUImageView extends View {

    private Bitmap mImage;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GPUImageView(Context context) {
        super(context);
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
        invalidate();
    }

    public void deleteImage() {
        mImage = null;
        invalidate();
    }

    public void requestRender() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage == null || mImage.isRecycled()) {
            return;
        }
        // the largest centred size that keeps the image's aspect ratio
        float scale = Math.min(getWidth() / (float) mImage.getWidth(), getHeight() / (float) mImage.getHeight());
        float w = mImage.getWidth() * scale;
        float h = mImage.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        canvas.drawBitmap(mImage, null, new RectF(left, top, left + w, top + h), mPaint);
    }
}
