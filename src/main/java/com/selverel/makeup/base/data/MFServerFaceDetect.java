/*
 * Runs face feature detection on a bitmap in the background through the shared MFClient. The
 * result array is handed to the delegate on the main thread.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.net.MFClient;

public class MFServerFaceDetect extends AsyncTask<Bitmap, Void, int[]> {

    private final String TAG = "MFServerFaceDetect";
    Delegate delegate;

    public interface Delegate {
        void onFacePointsDetected(MFServerFaceDetect task, int[] resultArray);
    }

    public void setDelegate(Delegate d) {
        delegate = d;
    }

    @Override
    protected int[] doInBackground (Bitmap... params) {
        Bitmap originalBmp = params[0];
        return MFClient.getShared().featureDetect(originalBmp, 500);
    }

    @Override
    protected void onPostExecute(int[] resultArray) {
        if (delegate != null) {
            delegate.onFacePointsDetected(this, resultArray);
        }
    }

    @Override
    protected void onCancelled(int[] resultArray) {
        Log.d(TAG, "Task has been canceled.");
    }

}
