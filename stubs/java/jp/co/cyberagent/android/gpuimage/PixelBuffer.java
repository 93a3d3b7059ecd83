// Stand-in for GPUImage's PixelBuffer (an offscreen GL surface). There is no GPU on the host: the
// output is the renderer's source image, unchanged (scaled only if the sizes differ).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

public class PixelBuffer {

    private final int mWidth;
    private final int mHeight;
    private GLSurfaceView.Renderer mRenderer;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);
    }

    // Draws the frame into the given bitmap.
    public void getBitmap(Bitmap output) {
        mRenderer.onDrawFrame(null);
        Bitmap image = ((GPUImageRenderer) mRenderer).mImage;
        if (image != null) {
            Canvas canvas = new Canvas(output);
            canvas.drawBitmap(image, null, new Rect(0, 0, output.getWidth(), output.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    public void destroy() {
        mRenderer = null;
    }
}
