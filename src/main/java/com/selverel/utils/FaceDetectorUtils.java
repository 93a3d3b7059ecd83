package com.selverel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.selverel.math.MFRect;

/**
 * Face box from the platform face detector.
 */
public class FaceDetectorUtils {

    /**
     * The box of a face in the bitmap's pixels, or null when there is none. It is
     * derived from the eyes: 2.2 eye distances wide, 2.8 high, the eyes 40% down from its top.
     */
    public static MFRect findFaceBox(Bitmap bmp) {
        // The detector takes RGB_565 bitmaps of even width only.
        int width = bmp.getWidth() & ~1;
        Bitmap src = bmp;
        if (bmp.getConfig() != Bitmap.Config.RGB_565 || width != bmp.getWidth()) {
            src = Bitmap.createBitmap(width, bmp.getHeight(), Bitmap.Config.RGB_565);
            new Canvas(src).drawBitmap(bmp, 0, 0, null);
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int found = new FaceDetector(width, src.getHeight(), 1).findFaces(src, faces);
        if (src != bmp) src.recycle();
        if (found == 0) return null;

        PointF mid = new PointF();
        faces[0].getMidPoint(mid);
        float eyes = faces[0].eyesDistance();
        MFRect box = new MFRect();
        box.width = 2.2f * eyes;
        box.height = 2.8f * eyes;
        box.x = mid.x - box.width / 2;
        box.y = mid.y - 0.4f * box.height;
        return box;
    }
}
