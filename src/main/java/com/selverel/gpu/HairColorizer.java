/*
 * Colours the hair in a source photo by running the histogram-matching effect through an offscreen
 * renderer. setUserHair builds the user's histogram from the masked source in native code and
 * keeps copies of the mask and source. updateSectorNum sets the sector grid, and color records the
 * target histograms. output renders the result, and it needs setUserHair called first: without it,
 * src is null and the user histogram check throws.
 */
package com.selverel.gpu;

import android.graphics.Bitmap;

import com.selverel.gpu.core.GPUColorizer;
import com.selverel.gpu.model.HairHistogramData;
import com.selverel.gpu.nativelink.GpuColorJNI;
import com.selverel.libs.utils.BitmapUtils;

public class HairColorizer {

    public static final String TAG = HairColorizer.class.getSimpleName();

    BasicColorEffect colorEffect;
    HairHistogramData userHist;
    HairHistogramData[] colorHist;
    int numSectorsRow;
    int numSectorsColumn;
    GPUColorizer colorizer;
    Bitmap src;

    public HairColorizer() {
        colorEffect = new BasicColorEffect();
    }



    public void setUserHair(Bitmap src, Bitmap mask) {
        colorEffect.updateDefaultMask(BitmapUtils.copy(mask));

        userHist = HairHistogramData.allocate();

        // The native call fills the four histogram arrays and returns the masked pixel count. It
        // also writes the mean red, green and blue into this three-slot array.
        int[] meanrgb = new int[3];
        userHist.totalPixels = GpuColorJNI.jniCreateHistogramFromImage(
                src, mask,
                userHist.rhistogram, userHist.ghistogram, userHist.bhistogram, userHist.chistogram,
                meanrgb);
        userHist.meanR = meanrgb[0];
        userHist.meanG = meanrgb[1];
        userHist.meanB = meanrgb[2];

        this.src = BitmapUtils.copy(src);
        return;
    }



    public void updateSectorNum(int row, int column) {
        this.numSectorsRow = row;
        this.numSectorsColumn = column;

        colorEffect.mColorFilter.setNumSectorsRow(numSectorsRow);
        colorEffect.mColorFilter.setNumSectorsColumn(numSectorsColumn);
        return;
    }

    public void color(HairHistogramData ... histograms) {
        this.colorHist = histograms;
        return;
    }

    public Bitmap output() {
        // A new renderer is built on every call because GPUColorizer.getOutput destroys its buffer
        // and deletes its image.
        colorizer = new GPUColorizer(colorEffect.getFilters());
        colorizer.setSourceBitmap(src);

        colorEffect.updateUserHistogram(userHist);
        colorEffect.updateColorHistogram(this.colorHist);

        return colorizer.getOutput(src.getWidth(), src.getHeight());
    }

}
