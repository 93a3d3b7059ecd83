/*
 * Wraps a single hair colour filter in a filter group and remembers the mask and histograms last
 * pushed into it. The mask goes in through updateDefaultMask, the user histogram through
 * updateUserHistogram, and the target histograms through updateColorHistogram. Each one is
 * forwarded straight to the filter and then stored in a field. getFilter and getFilters both
 * return the group, which is the object a renderer takes.
 */
package com.selverel.gpu;

import android.graphics.Bitmap;

import com.selverel.gpu.core.GPUMFHairColorFilter;
import com.selverel.gpu.model.HairHistogramData;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class BasicColorEffect {

    public static final String TAG = BasicColorEffect.class.getSimpleName();
    protected GPUImageFilterGroup mFilters;
    protected GPUMFHairColorFilter mColorFilter;

    protected HairHistogramData mUserHistogram;
    protected HairHistogramData[] mColorHistogram;



    public BasicColorEffect() {
        mFilters = new GPUImageFilterGroup();
        mColorFilter = new GPUMFHairColorFilter();
        mFilters.addFilter(mColorFilter);

        mUserHistogram = null;
        mColorHistogram = null;


        return;
    }

    public GPUImageFilter getFilter() {
        return mFilters;
    }

    public void updateDefaultMask(Bitmap maskBitmap) {
        mColorFilter.setBitmap(maskBitmap);
        // Setting the mask flag makes the filter take mask strength from the mask's red channel
        // instead of the source pixel's alpha.
        mColorFilter.setHasMask(true);
        return;
    }

    public void updateUserHistogram(HairHistogramData userHistogramData) {
        // The filter itself silently ignores null or uninitialized data, so this check is the only
        // thing that turns that case into an error.
        if (userHistogramData == null  || !userHistogramData.isInitialized()) {
            throw new RuntimeException("User histogram not initialized");
        }
        mColorFilter.setUserInputHistogram(userHistogramData);
        mUserHistogram = userHistogramData;
        return;
    }

    public void updateColorHistogram(HairHistogramData[] colorHistogram) {
        mColorFilter.setTargetHairColorHistogram(colorHistogram);
        mColorHistogram = colorHistogram;
        return;
    }

    public void removeColorHistogram(){
        mColorHistogram = null;
        mColorFilter.recycleBitmap3();
    }

    public GPUImageFilter getFilters() {
        return mFilters;
    }

}
