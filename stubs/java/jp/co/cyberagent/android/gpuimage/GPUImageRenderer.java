// Stand-in for GPUImage's GPUImageRenderer. There is no GPU on the host, so the filter is not run:
// the renderer only holds the source image, which PixelBuffer hands back unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImageRenderer implements GLSurfaceView.Renderer {

    private final GPUImageFilter mFilter;
    Bitmap mImage;

    public GPUImageRenderer(GPUImageFilter filter) {
        mFilter = filter;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    // With recycle set the source may be recycled once "uploaded", so a copy is kept.
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        if (recycle) {
            mImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.recycle();
        } else {
            mImage = bitmap;
        }
    }

    public void deleteImage() {
        mImage = null;
    }
}
