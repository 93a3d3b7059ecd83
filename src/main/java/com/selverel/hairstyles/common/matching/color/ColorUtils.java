package com.selverel.hairstyles.common.matching.color;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Distance of two colours in RGB space (alpha ignored); 0 for equal colours.
     */
    public static double colorDiff(int rgb1, int rgb2) {
        int dr = Color.red(rgb1) - Color.red(rgb2);
        int dg = Color.green(rgb1) - Color.green(rgb2);
        int db = Color.blue(rgb1) - Color.blue(rgb2);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /**
     * "#RRGGBB".
     */
    public static String color2String(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }
}
