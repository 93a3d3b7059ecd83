/*
 * Renders a filter once into a bitmap. setSourceBitmap must come before getOutput, because it
 * creates the source-sized pixel buffer that getOutput reads from.
 */
package com.selverel.gpu.core;

import android.graphics.Bitmap;

import com.selverel.libs.utils.BitmapUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

/**
 * Applies a filter to a bitmap offscreen, rendering through a PixelBuffer.
 */
public class GPUColorizer {

    GPUImageRenderer mRenderer;
    PixelBuffer mBuffer;

    public GPUColorizer(GPUImageFilter filter) {
        mRenderer = new GPUImageRenderer(filter);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        mBuffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        mBuffer.setRenderer(mRenderer);

        mRenderer.setImageBitmap(bitmap, false);
    }

    public Bitmap getOutput(int newWidth, int newHeight) {
        Bitmap bmp = BitmapUtils.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        mBuffer.getBitmap(bmp);
        // The buffer and the image are released right after readback, so each instance yields a
        // single output.
        mBuffer.destroy();
        mRenderer.deleteImage();
        return bmp;
    }
}
