// Stand-in for the face-detect server client (the server can't be reached here): every
// request answers null, the "nothing detected" result.
package com.selverel.libs.net;

import android.graphics.Bitmap;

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
        return null;
    }
}
