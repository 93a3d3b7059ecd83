/*
 * Checks throw IllegalStateException when they fail; the size check also fails when either bitmap
 * is null.
 */
package com.selverel.libs.utils;

import android.graphics.Bitmap;

public class AssertUtils {

    public static void assertOn(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    public static void assertOnSameSize(Bitmap a, Bitmap b) {
        assertOn(a != null && b != null && a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight(),
                "bitmaps must have the same size");
    }
}
