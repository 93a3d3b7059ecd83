/*
 * Computes a hair mask for a bitmap in a background task. It runs MFHairDetectionUpdater and then
 * MainFaceDetector as subtasks, and the mask is null if either returns null. Otherwise it enlarges
 * the face box and scales the image and the face, eye and mouth boxes so the face is 200 pixels
 * wide. The native detector then receives the scaled image together with a copy of it used as the
 * mask. That mask is resized back to the source size and the requested config, then delivered to
 * the listener, or null on cancellation.
 */
package com.selverel.libs.hairdetector;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.Log;

import com.selverel.makeup.base.data.FacePoints;
import com.selverel.libs.facedetector.MainFaceDetector;
import com.selverel.libs.hairdetector.nativelink.HairDetectionJNI;
import com.selverel.libs.thread.BasicTask;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.RectUtils;
import com.selverel.utils.Timer;

public class MainHairDetector
        extends BasicTask<Void,Bitmap> {

    static final String TAG = MainHairDetector.class.getSimpleName();
    /**
     * Target width in pixels of the enlarged face box in the image given to the native call.
     */
    static final int FACE_WIDTH_FOR_HAIR_DETECTION = 200;

    /**
     * Source image, cleared at the start of doInBackground so the task stops holding it.
     */
    Bitmap mBitmap;
    /**
     * Enlarged face box in source-image coordinates, set in doInBackground before scaling and
     * returned as a copy by getFaceBox. It stays null if detection stops before that point.
     */
    RectF mFaceBox;
    /**
     * Face detector result, stored even when mask creation later fails.
     */
    FacePoints mFacepoints;

    /**
     * Forwarded as the third argument of MainFaceDetector.
     */
    boolean mAlwaysRunDetection;
    /**
     * Config of the returned mask; any value other than ARGB_8888 forces the mask to be re-created
     * with it.
     */
    Bitmap.Config mMaskConfig;

    OnHairDetectedListener mListener;

    public interface OnHairDetectedListener {
        void onHairDetected(MainHairDetector task, Bitmap mask);
    }

    public MainHairDetector(Bitmap bitmap, OnHairDetectedListener listener) {
        this(bitmap, listener, false);
    }

    public MainHairDetector(Bitmap bitmap, OnHairDetectedListener listener, boolean alwaysRunIfNoResults) {
        mBitmap = bitmap;
        mListener = listener;
        mAlwaysRunDetection = alwaysRunIfNoResults;
        mFaceBox = null;
    }

    public void setAlwaysRunHairDetection(boolean alwaysRun) {
        mAlwaysRunDetection = alwaysRun;
    }

    public void setMaskBitmapConfig(Bitmap.Config maskConfig) {
        mMaskConfig = maskConfig;
    }

    public RectF getFaceBox() {
        return (mFaceBox != null) ? new RectF(mFaceBox) : null;
    }

    @Nullable
    public FacePoints getFacePoints() { return mFacepoints; }

    /**
     * Multiplies every edge in place, e.g. scale 0.5 turns (100, 40, 300, 240) into (50, 20, 150,
     * 120).
     */
    void scaleRectF(RectF rect, float scale) {
        rect.left *= scale;
        rect.top *= scale;
        rect.right *= scale;
        rect.bottom *= scale;
    }

    @Override
    protected Bitmap doInBackground() {

        Bitmap srcBitmap = mBitmap;
        Bitmap mask = null;

        mBitmap = null;

        Timer timer = new Timer();

        // Parameters come first; a null result, such as from a disabled detector, skips face
        // detection and returns a null mask.
        MFHairDetectionUpdater parameterUpdater = new MFHairDetectionUpdater();
        parameterUpdater.executeAsSubTask(this);
        float[] parameters = parameterUpdater.getSubed();

        if (parameters == null) {

            timer.printTime(TAG, "Hair detection took");

        } else {

            // face detection with different mode depending on how important the detection is
            MainFaceDetector faceDetector = new MainFaceDetector(srcBitmap, null, mAlwaysRunDetection);
            faceDetector.executeAsSubTask(this);

            // A null result means no face was found, and the mask stays null.
            FacePoints faceProportions = faceDetector.getSubed();
            mFacepoints = faceProportions;

            if (faceProportions == null) {

                timer.printTime(TAG, "Hair detection took");

            } else {

                try {
                    // A copy, so expanding it never alters the rectangle held by the face points.
                    RectF faceBox = new RectF(faceProportions.getFaceBoxDetected());

                    // enlarge the face box
                    RectUtils.expandRect(faceBox, 0.8f, 0.85f);
                    // keep track of this so it can be used later (it gets scaled below)
                    mFaceBox = new RectF(faceBox);

                    RectF leftEye = new RectF();
                    faceProportions.getEyeBox(leftEye, true);
                    RectF rightEye = new RectF();
                    faceProportions.getEyeBox(rightEye, false);
                    RectF mouth = new RectF();
                    faceProportions.getOuterLipBox(mouth);

                    // resize the image so the face is FACE_WIDTH_FOR_HAIR_DETECTION wide
                    float scale = (float) FACE_WIDTH_FOR_HAIR_DETECTION / faceBox.width();
                    // An enlarged face 400 pixels wide gives scale 0.5, so a 1000 x 800 image
                    // becomes 500 x 400. A face narrower than 200 pixels scales the image up.
                    int width = srcBitmap.getWidth();
                    int height = srcBitmap.getHeight();

                    // make sure that the image does not shrink under 1 pixel in either dimension
                    int newWidth = (int) Math.max(1, width * scale);
                    int newHeight = (int) Math.max(1, height * scale);

                    Bitmap scaled = BitmapUtils.resize(srcBitmap, newWidth, newHeight, Bitmap.Config.ARGB_8888);
                    Log.d(TAG, "Resized bitmap from " + width + " x " + height + " to " + newWidth + " x" + newHeight);

                    // also adjust the rectangles
                    scaleRectF(faceBox, scale);
                    scaleRectF(leftEye, scale);
                    scaleRectF(rightEye, scale);
                    scaleRectF(mouth, scale);

                    // The mask starts as a copy of the scaled image, at the scaled size, and the
                    // native call receives both.
                    mask = BitmapUtils.copy(scaled);

                    // Edges are truncated to ints, each array ordered left, top, right, bottom, in
                    // scaled-image coordinates.
                    int[] faceBoxCoords = {
                            (int) (faceBox.left),
                            (int) (faceBox.top),
                            (int) (faceBox.right),
                            (int) (faceBox.bottom),
                    };

                    int[] leftEyeCoords = {
                            (int) (leftEye.left),
                            (int) (leftEye.top),
                            (int) (leftEye.right),
                            (int) (leftEye.bottom),
                    };

                    int[] rightEyeCoords = {
                            (int) (rightEye.left),
                            (int) (rightEye.top),
                            (int) (rightEye.right),
                            (int) (rightEye.bottom),
                    };

                    int[] mouthCoords = {
                            (int) (mouth.left),
                            (int) (mouth.top),
                            (int) (mouth.right),
                            (int) (mouth.bottom),
                    };

                    // Each box is logged as its top-left corner followed by its width and height.
                    Log.d(TAG, "Hair detect face size ("+faceBoxCoords[0] +" x "+faceBoxCoords[1]+"), ("+(faceBoxCoords[2] - faceBoxCoords[0])+" x "+(faceBoxCoords[3]-faceBoxCoords[1])+")");
                    Log.d(TAG, "Hair detect left size ("  +leftEyeCoords[0] +" x "+leftEyeCoords[1] +"), ("+(leftEyeCoords[2] - leftEyeCoords[0])+" x "+(leftEyeCoords[3]-leftEyeCoords[1])+")");
                    Log.d(TAG, "Hair detect right size (" +rightEyeCoords[0]+" x "+rightEyeCoords[1]+"), ("+(rightEyeCoords[2] - rightEyeCoords[0])+" x "+(rightEyeCoords[3]-rightEyeCoords[1])+")");
                    Log.d(TAG, "Hair detect mouth size (" +mouthCoords[0]+" x "+mouthCoords[1]+"), ("+(mouthCoords[2] - mouthCoords[0])+" x "+(mouthCoords[3]-mouthCoords[1])+")");


                    // using the scaled bitmap
                    HairDetectionJNI.jniDetectHair(
                            scaled, mask,
                            faceBoxCoords,
                            leftEyeCoords,
                            rightEyeCoords,
                            mouthCoords,
                            parameters, 1);

                    // bring the mask back to the original size and the requested config
                    if (mask.getWidth() != width || mask.getHeight() != height || mMaskConfig != Bitmap.Config.ARGB_8888) {
                        mask = BitmapUtils.resize(mask, width, height, mMaskConfig, true);
                    }

                    timer.printTime(TAG, "Hair detection took");
                } catch (OutOfMemoryError error) {
                    // Running out of memory anywhere in this block yields a null mask, while
                    // mFaceBox and mFacepoints keep any values already set.
                    error.printStackTrace();
                    timer.printTime(TAG, "Hair detection took");
                    mask = null;
                }
            }
        }

        return mask;
    }

    @Override
    protected void onPostExecute(Bitmap mask) {
        // Skipped when cancelled, because onCancelled reports to the listener in that case.
        if (!isCancelled() && mListener != null) {
            mListener.onHairDetected(this, mask);
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation always reports a null mask.
        if (mListener != null) {
            mListener.onHairDetected(this, null);
        }
    }
}
