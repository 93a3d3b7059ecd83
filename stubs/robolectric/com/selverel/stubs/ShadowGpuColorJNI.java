// Stand-in for the native colour functions (libselverel) behind
// com.selverel.gpu.nativelink.GpuColorJNI (Robolectric shadow): mask inversion and masked
// histograms. The natives that only feed the GPU filter keep Robolectric's default (no-op).
package com.selverel.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.gpu.nativelink.GpuColorJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GpuColorJNI.class)
public class ShadowGpuColorJNI {

    // 0 <-> 255 on each colour channel.
    @Implementation
    protected static void jniInvertHairMask(Bitmap binaryImage) {
        int w = binaryImage.getWidth();
        int h = binaryImage.getHeight();
        int[] pixels = new int[w * h];
        binaryImage.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xff000000) | (~pixels[i] & 0x00ffffff);
        }
        binaryImage.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected static int jniCreateHistogramFromImage(Bitmap image, Bitmap mask, int[] rhistogram, int[] ghistogram, int[] bhistogram, int[] chistogram, int[] pixelsInMask) {
        return histogram(image, mask, 0, image.getHeight(), 0, image.getWidth(), rhistogram, ghistogram, bhistogram, chistogram, pixelsInMask);
    }

    // The four ints are really startRow, endRow, startColumn, endColumn (ends excluded).
    @Implementation
    protected static int jniCreateSectorHistogramFromImage(Bitmap image, Bitmap mask, int sectorWidth, int sectorHeight, int sectorX, int sectorY, int[] rhistogram, int[] ghistogram, int[] bhistogram, int[] chistogram, int[] pixelsInMask) {
        return histogram(image, mask, sectorWidth, sectorHeight, sectorX, sectorY, rhistogram, ghistogram, bhistogram, chistogram, pixelsInMask);
    }

    /**
     * Over the pixels where the mask is set (red above 127): c[g] counts the pixels of gray level g
     * (0.21R+0.72G+0.07B), r/g/b[g] is their mean colour, meanRGB the mean colour of all of them.
     * Returns their count.
     */
    private static int histogram(Bitmap image, Bitmap mask, int startRow, int endRow, int startColumn, int endColumn, int[] r, int[] g, int[] b, int[] c, int[] meanRGB) {
        startRow = Math.max(0, startRow);
        startColumn = Math.max(0, startColumn);
        endRow = Math.min(image.getHeight(), endRow);
        endColumn = Math.min(image.getWidth(), endColumn);
        long[][] sums = new long[3][256];
        long[] total = new long[3];
        int count = 0;
        int w = endColumn - startColumn;
        if (w > 0) {
            int[] row = new int[w];
            int[] maskRow = new int[w];
            for (int y = startRow; y < endRow; y++) {
                image.getPixels(row, 0, w, startColumn, y, w, 1);
                mask.getPixels(maskRow, 0, w, startColumn, y, w, 1);
                for (int x = 0; x < w; x++) {
                    if (Color.red(maskRow[x]) < 128) {
                        continue;
                    }
                    int p = row[x];
                    int level = Math.min(255, (int) (0.21f * Color.red(p) + 0.72f * Color.green(p) + 0.07f * Color.blue(p)));
                    c[level]++;
                    sums[0][level] += Color.red(p);
                    sums[1][level] += Color.green(p);
                    sums[2][level] += Color.blue(p);
                    total[0] += Color.red(p);
                    total[1] += Color.green(p);
                    total[2] += Color.blue(p);
                    count++;
                }
            }
        }
        for (int level = 0; level < 256; level++) {
            if (c[level] > 0) {
                r[level] = (int) (sums[0][level] / c[level]);
                g[level] = (int) (sums[1][level] / c[level]);
                b[level] = (int) (sums[2][level] / c[level]);
            }
        }
        for (int i = 0; i < 3; i++) {
            meanRGB[i] = count == 0 ? 0 : (int) (total[i] / count);
        }
        return count;
    }
}
