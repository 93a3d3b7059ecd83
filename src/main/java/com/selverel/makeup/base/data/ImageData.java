/*
 * Keeps an original bitmap alongside a working ARGB_8888 bitmap of the same size and a canvas on
 * it. The working bitmap is reset from the original whenever an image is set or a processing pass
 * begins.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageData {

    float mScale = 1.0f;
    Bitmap mOriginalImage = null;
    Bitmap mProcessedImage = null;
    Canvas mProcessedImageCanvas = null;

    public boolean isImageSet() {
        return (mOriginalImage != null);
    }

    /**
     * Reuses the working bitmap when width and height match and allocates a new one otherwise;
     * either way it is overwritten with the new image.
     */
    public void setNewImage(Bitmap image, float scale) {
        final int w = image.getWidth();
        final int h = image.getHeight();

        mOriginalImage = image;
        if (mProcessedImage == null || mProcessedImage.getWidth() != w || mProcessedImage.getHeight() != h) {
            mProcessedImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mProcessedImageCanvas = new Canvas(mProcessedImage);
        }

        mProcessedImageCanvas.drawBitmap(mOriginalImage, 0, 0, null);

        mScale = scale;
    }

    public Bitmap getOriginalImage() {
        return mOriginalImage;
    }

    public Bitmap getProcessedImage() {
        return mProcessedImage;
    }

    public boolean isSizeChanged() {
        return false;
    }

    /**
     * Throws until setNewImage has run. Each call erases earlier edits by redrawing the original,
     * then returns the same working bitmap.
     */
    public Bitmap getImageForProcessing() {
        if (mOriginalImage == null || mProcessedImage == null || mProcessedImageCanvas == null)
            throw new NullPointerException("Images are not set correctly.  All null.");

        mProcessedImageCanvas.drawBitmap(mOriginalImage, 0, 0, null);

        return mProcessedImage;
    }

}
