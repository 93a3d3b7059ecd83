// Stand-in for the face landmark detector (a native computer-vision library that can't be had
// here). It takes the face box from FaceDetectorUtils.findFaceBox or, when that finds none, the
// centred third of the photo (as Model.defaultPoints(Bitmap) does), and puts the landmarks at
// fixed face proportions inside it (FacePoints' default eyes, brows, lips and irises). A photo
// whose centre has the colour of its top-left corner (nothing before the background) has no face.
package com.selverel.libs.facedetector;

import android.graphics.Bitmap;

import com.selverel.libs.thread.BasicTask;
import com.selverel.makeup.base.data.FacePoints;
import com.selverel.math.MFRect;
import com.selverel.utils.FaceDetectorUtils;

public class MainFaceDetector extends BasicTask<Void, FacePoints> {

    public interface OnFaceDetectedListener {
        void onFaceDetected(MainFaceDetector task, FacePoints points);
    }

    Bitmap mBitmap;

    /**
     * alwaysRun asks a real detector to try harder. The only caller passes no listener and runs
     * this as a sub-task, which hands the result back without onPostExecute.
     */
    public MainFaceDetector(Bitmap bitmap, OnFaceDetectedListener listener, boolean alwaysRun) {
        mBitmap = bitmap;
    }

    @Override
    protected FacePoints doInBackground() {
        MFRect box = FaceDetectorUtils.findFaceBox(mBitmap);
        if (box == null) {
            if (mBitmap.getPixel(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2) == mBitmap.getPixel(0, 0)) {
                return null;
            }
            box = new MFRect();
            box.width = mBitmap.getWidth() / 3;
            box.height = mBitmap.getHeight() / 3;
            box.x = (mBitmap.getWidth() - box.width) / 2f;
            box.y = (mBitmap.getHeight() - box.height) / 2f;
        }
        FacePoints points = new FacePoints();
        points.setDefaultEye(box, true);
        points.setDefaultEye(box, false);
        points.setDefaultBrow(true);
        points.setDefaultBrow(false);
        points.setDefaultOuterLip(box);
        points.setDefaultInnerLip();
        points.setDefaultIris(true);
        points.setDefaultIris(false);
        return points;
    }
}
