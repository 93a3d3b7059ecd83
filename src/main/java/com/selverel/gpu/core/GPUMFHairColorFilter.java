package com.selverel.gpu.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.selverel.gpu.model.HairHistogramData;
import com.selverel.gpu.nativelink.GpuColorJNI;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.BitmapUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFourInputFilter;

/**
 * Recolours hair by histogram matching. Each pixel's gray level is looked up in the user histogram
 * texture, and the result is looked up in its sector's target histogram texture.
 */
public class GPUMFHairColorFilter extends GPUImageFourInputFilter {

    /**
     * Sectors split the image. sectorIndexRow comes from x, sectorIndexColumn from y, and
     * sectorIndex = row * numSectorsColumn + column; with 2 rows and 3 columns, x 0.6 and y 0.5
     * give 1*3+1 = 4. The user lookup stores an index split across red and green as r + 256*g,
     * clamped to 1023. It addresses 256 texels of 4 channels each, so index 1023 reads texel 255,
     * channel 3. Gray level k maps to texel centre (k + 0.5)/256. Each sector owns two rows,
     * percent then colour, and one row's height is 1/(2 * numSectorsRow * numSectorsColumn). With
     * 2 sectors, sector 1 reads y 0.625 and then 0.875. In the last tenth of a sector along
     * x, the colour fades toward the sector one row ahead, reaching half and half at 95%. This
     * does not happen in the last row. The matched colour is mixed in at 0.9 times the mask value.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "uniform highp float intensity;\n"
            + "uniform highp float hasMask;\n" //indicate whether there is a mask
            + "uniform highp float numSectorsRow;\n" //indicate number of sectors in row
            + "uniform highp float numSectorsColumn;\n" //indicate number of sectors in column
            + "highp vec4 matchColor(highp vec2 coord, int sectorIndex, highp float texelDistance){\n"
            + "highp vec4 textureColor = texture2D(inputImageTexture, coord);\n"

            /** get gray component of original image */
            + "highp float grayTextureCoordinateX = dot(textureColor.rgb, vec3(0.21, 0.72, 0.07));\n"
            + "grayTextureCoordinateX = ((grayTextureCoordinateX * 255.0) + 0.5) / 256.0;\n"
            + "highp float grayTextureCoordinateY = 0.5;\n"
            /** the texture coordinate which has the packed index of percent in UserInputHistogram */
            + "highp vec2 grayTextureCoordinate = vec2(grayTextureCoordinateX, grayTextureCoordinateY);\n"

            /** the packed index of percent in UserInputHistogram */
            + "highp vec4 percentVec4 = texture2D(inputImageTexture3, grayTextureCoordinate);\n"
            /** unpack the highp value */
            + "highp float percentIndexFloat = (percentVec4.r * 255.0) + (percentVec4.g * 65280.0);\n"
            + "percentIndexFloat = min(percentIndexFloat, 1023.0);\n"
            + "percentIndexFloat = floor(percentIndexFloat);\n"
            + "highp float percentTextureCoordinateX = (floor(percentIndexFloat/4.0) + 0.5)/256.0;\n"
            /** each sector has a percent row followed by a row with the color from the target histogram */
            /** texelDistance here is the height of one row */
            + "highp float percentTextureCoordinateY = texelDistance * float(sectorIndex) * 2.0 + texelDistance / 2.0;\n"
            + "highp vec2 percentTextureCoordinate = vec2(percentTextureCoordinateX, percentTextureCoordinateY);\n"
            + "highp float percentComponentFloat = mod(percentIndexFloat, 4.0);\n"
            + "highp int percentComponentInt = int(percentComponentFloat);\n"
            /** We will have to use a float variable to separate the components for gles2 */
            + "highp float grayIndexF = texture2D(inputImageTexture4, percentTextureCoordinate)[percentComponentInt];\n"
            + "highp float targetColorTextureCoordinateX = ((grayIndexF * 255.0) + 0.5)/256.0;\n"
            + "highp float targetColorTextureCoordinateY = texelDistance * (float(sectorIndex) * 2.0 + 1.0) + texelDistance / 2.0;\n"
            + "highp vec2 targetColorTextureCoordinate = vec2(targetColorTextureCoordinateX, targetColorTextureCoordinateY);\n"
            + "highp vec4 targetColor = texture2D(inputImageTexture4, targetColorTextureCoordinate);\n"
            + "return targetColor;\n"
            + "}\n"


            + "void main()\n"
            + "{\n"

            /** Using all of the data to get the final image */

            /** gapDistance here is the width of every sector */
            + "highp float gapDistanceRow = 1.0 / numSectorsRow;\n"
            + "highp float gapDistanceColumn = 1.0 / numSectorsColumn;\n"
            + "highp float texelDistance = 1.0 / (2.0 * numSectorsRow * numSectorsColumn);\n"
            /** sectorIndex is the sectorIndex this fragment belongs to */
            + "highp int sectorIndexRow = int(textureCoordinate.x / gapDistanceRow);\n"
            + "highp int sectorIndexColumn = int(textureCoordinate.y / gapDistanceColumn);\n"
            + "highp int sectorIndex = sectorIndexRow * int(numSectorsColumn) + sectorIndexColumn;\n"

            /* get color from original image and two histogram*/
            + "highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"

            + "highp vec4 targetColor = matchColor(textureCoordinate, sectorIndex, texelDistance);\n"

            + "highp float coordinateSectorLength =  textureCoordinate.x - float(sectorIndexRow) * gapDistanceRow;\n"

            /** interpolation according to the border the pixel close to */
            + "if (coordinateSectorLength / gapDistanceRow > 0.90 && sectorIndexRow < int(numSectorsRow - 1.0)) {\n"
            + "highp vec4 nextColor = matchColor(textureCoordinate, sectorIndex + int(numSectorsColumn), texelDistance);\n"
            + "targetColor = mix(nextColor, targetColor, (1.0 - coordinateSectorLength / gapDistanceRow) / 0.10);\n"
            + "}\n"

            /** the blend is always 0.9 */
            + "highp float alpha = 0.9;\n" //indicate how much should the replace color

            + "highp float maskAlpha = textureColor.a;\n" //indicate global mask
            + "if (hasMask > 0.5) {\n"
                + "highp vec4 maskColor = texture2D(inputImageTexture2, textureCoordinate);\n"
                + "maskAlpha = maskColor.r;\n" //indicate global mask
            + "}\n"
            + "highp vec4 finalColor = mix(textureColor, targetColor, alpha * maskAlpha);\n"
            + "gl_FragColor = finalColor;\n"


            + "}";

    private int mIntensityLocation;
    private float mIntensityFloat = .8f;

    private int mHasMaskLocation;
    private float mHasMaskFloat = .0f;


    private int mNumSectorsRowLocation;
    private float mNumSectorsRowFloat;

    private int mNumSectorsColumnLocation;
    private float mNumSectorsColumnFloat;

    public GPUMFHairColorFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mHasMaskLocation = GLES20.glGetUniformLocation(getProgram(), "hasMask");
        mNumSectorsRowLocation = GLES20.glGetUniformLocation(getProgram(), "numSectorsRow");
        mNumSectorsColumnLocation = GLES20.glGetUniformLocation(getProgram(), "numSectorsColumn");
    }

    /**
     * This pushes intensity and the mask flag but not the sector counts. Those reach the program
     * through their setters or through setTargetHairColorHistogram once the filter is initialized.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensityAmount(mIntensityFloat);
        updateHasMask();
    }

    public void reset() {
        setIntensityAmount(.8f);
        setHasMask(false);
        setBitmap2(null);
        setBitmap3(null);
    }

    /**
     * Packs the initialized target histograms, two rows per sector, into the fourth input texture.
     */
    public void setTargetHairColorHistogram(final HairHistogramData[] target_h)
    {

        // The array is sized for every entry, but only the first numSectors slots get filled,
        // because skipped entries don't advance the count.
        Bitmap[] bitmaps = new Bitmap[target_h.length];
        int numSectors = 0;
        for (HairHistogramData targetHistoData : target_h) {
            if (targetHistoData == null || !targetHistoData.isInitialized()) {
                // Skip any sectors if its uninitialized
                continue;
            }
            // Sanity checks
            AssertUtils.assertOn(targetHistoData.chistogram.length == 256, "Histogram C size must be 256");
            AssertUtils.assertOn(targetHistoData.rhistogram.length == 256, "Histogram R size must be 256");
            AssertUtils.assertOn(targetHistoData.ghistogram.length == 256, "Histogram G size must be 256");
            AssertUtils.assertOn(targetHistoData.bhistogram.length == 256, "Histogram B size must be 256");
            // Row 0 holds the percent data and row 1 the colours, matching the two rows per sector
            // that the shader reads.
            Bitmap bitmap = BitmapUtils.createBitmap(256, 2, Bitmap.Config.ARGB_8888);
            GpuColorJNI.jniProcessTargetColorHistogramToBitmap(
                    bitmap,
                    targetHistoData.rhistogram,
                    targetHistoData.ghistogram,
                    targetHistoData.bhistogram,
                    targetHistoData.chistogram,
                    targetHistoData.totalPixels);
            bitmaps[numSectors] = bitmap;
            ++numSectors;
        }


        // Sectors are stacked in input order with uninitialized entries left out, so each skipped
        // entry moves later sectors up by two rows. A null array throws on its length.
        Bitmap targetColorBitmap = BitmapUtils.createBitmap(256, 2 * numSectors, Bitmap.Config.ARGB_8888);
        GpuColorJNI.jniCombineBitmap(targetColorBitmap, bitmaps, numSectors);

        for (Bitmap usedImage: bitmaps){
            // skipped sectors leave empty slots
            if (usedImage != null) {
                usedImage.recycle();
            }
        }
        // Re-sends the stored sector counts, which may have been set before the program existed.
        updateNumSectorsRow();
        updateNumSectorsColumn();
        setBitmap3(targetColorBitmap);
    }

    /**
     * set the user input histogram
     */
    public void setUserInputHistogram(final HairHistogramData color_h) {

        if (color_h == null || !color_h.isInitialized()) {
            return ;
        }
        // A histogram with no pixels, such as one from an empty mask, leaves the previous lookup
        // texture in place.
        if (color_h.totalPixels <= 0) {
            return ;
        }

        // Sanity check
        AssertUtils.assertOn(color_h.chistogram.length == 256, "Histogram C size must be 256");


        // A single row of 256 texels, which the shader reads at y = 0.5.
        Bitmap inputBitmap = BitmapUtils.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
        GpuColorJNI.jniProcessUserHistogramToBitmap(
                inputBitmap,
                color_h.chistogram,
                color_h.totalPixels);

        setBitmap2(inputBitmap);
    }

    public void setIntensityAmount(final float intensity) {
        mIntensityFloat = intensity;
        if (isInitialized()) {
            setFloat(mIntensityLocation, mIntensityFloat);
        }
    }

    /**
     * describe if we are using the global mask or not
     */
    public void setHasMask(final boolean hasMask){
        if (hasMask) {
            mHasMaskFloat = 1.0f;
        } else {
            mHasMaskFloat = .0f;
        }
        updateHasMask();
    }

    public void setNumSectorsRow(final float numSectorsRow){
        mNumSectorsRowFloat = numSectorsRow;

        if (isInitialized()) {
            setFloat(mNumSectorsRowLocation, numSectorsRow);
        }

    }

    public void setNumSectorsColumn(final float numSectorsColumn){
        mNumSectorsColumnFloat = numSectorsColumn;

        if (isInitialized()) {
            setFloat(mNumSectorsColumnLocation, numSectorsColumn);
        }

    }

    private void updateHasMask() {
        if (isInitialized()) {
            setFloat(mHasMaskLocation, mHasMaskFloat);
        }
    }

    private void updateNumSectorsRow() {
        if (isInitialized()) {
            setFloat(mNumSectorsRowLocation, mNumSectorsRowFloat);
        }
    }

    private void updateNumSectorsColumn() {
        if (isInitialized()) {
            setFloat(mNumSectorsColumnLocation, mNumSectorsColumnFloat);
        }
    }

}
