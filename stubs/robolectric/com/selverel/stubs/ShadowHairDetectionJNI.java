// Stand-in for the native hair detector (libselverel) behind
// com.selverel.libs.hairdetector.nativelink.HairDetectionJNI (Robolectric shadow). A plain mask
// from the pixels: inside the face box, hair (255) where the colour is farther than SKINDIFF
// (RGB distance) from both the skin, sampled at the face centre, and the background, sampled at
// the photo's top corners; 0 elsewhere.
package com.selverel.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.libs.hairdetector.MFHairDetectionUpdater.MFHairDetectionParams;
import com.selverel.libs.hairdetector.nativelink.HairDetectionJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HairDetectionJNI.class)
public class ShadowHairDetectionJNI {

    private static final int SAMPLE = 5;

    @Implementation
    protected static void jniDetectHair(Bitmap src, Bitmap mask, int[] face, int[] leftEye, int[] rightEye, int[] mouth, float[] params, int mode) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);

        int skin = mean(pixels, w, h, (face[0] + face[2]) / 2, (face[1] + face[3]) / 2);
        int left = mean(pixels, w, h, SAMPLE / 2, SAMPLE / 2);
        int right = mean(pixels, w, h, w - 1 - SAMPLE / 2, SAMPLE / 2);
        float skinDiff = params[MFHairDetectionParams.MFHDP_SKINDIFF];

        int[] out = new int[w * h];
        int top = Math.max(0, face[1]);
        int bottom = Math.min(h, face[3]);
        int start = Math.max(0, face[0]);
        int end = Math.min(w, face[2]);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                boolean hair = y >= top && y < bottom && x >= start && x < end
                        && distance(p, skin) > skinDiff
                        && distance(p, left) > skinDiff
                        && distance(p, right) > skinDiff;
                out[y * w + x] = hair ? Color.WHITE : Color.BLACK;
            }
        }
        mask.setPixels(out, 0, w, 0, 0, w, h);
    }

    // Mean colour of the SAMPLE x SAMPLE square around (cx, cy), kept inside the photo.
    private static int mean(int[] pixels, int w, int h, int cx, int cy) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int y = cy - SAMPLE / 2; y <= cy + SAMPLE / 2; y++) {
            for (int x = cx - SAMPLE / 2; x <= cx + SAMPLE / 2; x++) {
                int p = pixels[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
                r += Color.red(p);
                g += Color.green(p);
                b += Color.blue(p);
                n++;
            }
        }
        return Color.rgb(r / n, g / n, b / n);
    }

    private static double distance(int a, int b) {
        int dr = Color.red(a) - Color.red(b);
        int dg = Color.green(a) - Color.green(b);
        int db = Color.blue(a) - Color.blue(b);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }
}
