// Stand-in for the face-detect server client (the server can't be reached here): it finds the
// face with the face landmark stand-in, MainFaceDetector, and answers the 25 landmarks of the
// FacePoints it finds, in FacePoints' order, as x, y ints in the picture's pixels; null when it
// finds no face.
package com.selverel.libs.net;

import android.graphics.Bitmap;

import com.selverel.libs.facedetector.MainFaceDetector;
import com.selverel.makeup.base.data.FacePoints;
import com.selverel.math.Vector2D;

import java.util.concurrent.ExecutionException;

public class MFClient {
    static MFClient shared;

    public static synchronized MFClient getShared() {
        if (shared == null) {
            shared = new MFClient();
        }
        return shared;
    }

    /**
     * maxSize is the longest image side a real client would upload.
     */
    public int[] featureDetect(Bitmap bitmap, int maxSize) {
        MainFaceDetector detector = new MainFaceDetector(bitmap, null, true);
        detector.executeOnExecutor(null);
        FacePoints points;
        try {
            points = detector.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
        if (points == null) {
            return null;
        }
        Vector2D[] all = points.getAllFacePoints();
        int[] result = new int[all.length * 2];
        for (int i = 0; i < all.length; i++) {
            result[2 * i] = Math.round(all[i].x);
            result[2 * i + 1] = Math.round(all[i].y);
        }
        return result;
    }
}
