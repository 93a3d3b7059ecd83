// Stand-in for GPUImage's GPUImageRenderer. There is no GPU on the host, so the filter is not run:
// the renderer only holds the source image, which PixelBuffer hands back unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageRenderer {

    Bitmap mImage;

    public GPUImageRenderer(GPUImageFilter filter) {
    }

    // The only caller passes recycle false, so the bitmap itself is kept.
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        mImage = bitmap;
    }

    public void deleteImage() {
        mImage = null;
    }
}
