// Stand-in for the analytics wrapper (the analytics service is not reachable here): it logs
// the events it would send.
package com.selverel.libs.flurry;

import android.app.Activity;
import android.util.Log;

public class Flurry {
    static final String TAG = "Flurry";

    public static void init(String apiKey) {
        Log.d(TAG, "init with key " + apiKey);
    }

    public Flurry(Activity activity) {
        Log.d(TAG, "session for " + activity.getClass().getSimpleName());
    }
}
