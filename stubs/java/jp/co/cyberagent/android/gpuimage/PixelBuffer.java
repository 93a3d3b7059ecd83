// Stand-in for GPUImage's PixelBuffer (an offscreen GL surface). There is no GPU on the host: the
// output is the renderer's source image, unchanged (scaled only if the sizes differ).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class PixelBuffer {

    private GPUImageRenderer mRenderer;

    // The output takes the size of the bitmap given to getBitmap.
    public PixelBuffer(int width, int height) {
    }

    public void setRenderer(GPUImageRenderer renderer) {
        mRenderer = renderer;
    }

    // Draws the frame into the given bitmap.
    public void getBitmap(Bitmap output) {
        Bitmap image = mRenderer.mImage;
        if (image != null) {
            Canvas canvas = new Canvas(output);
            canvas.drawBitmap(image, null, new Rect(0, 0, output.getWidth(), output.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    public void destroy() {
        mRenderer = null;
    }
}
