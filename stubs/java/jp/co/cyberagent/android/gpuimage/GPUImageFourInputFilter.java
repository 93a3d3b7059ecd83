// Stand-in for a GPUImage filter with four input textures (the source image plus three bitmaps,
// sampled as inputImageTexture2..4). Without a GPU no texture is uploaded: only the third bitmap
// is kept, for recycleBitmap3.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFourInputFilter extends GPUImageFilter {

    private Bitmap mBitmap3;

    public GPUImageFourInputFilter(String fragmentShader) {
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void setBitmap2(Bitmap bitmap) {
    }

    public void setBitmap3(Bitmap bitmap) {
        mBitmap3 = bitmap;
    }

    public void recycleBitmap3() {
        if (mBitmap3 != null && !mBitmap3.isRecycled()) {
            mBitmap3.recycle();
        }
        mBitmap3 = null;
    }
}
