package com.selverel.libs.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    private static Handler mainHandler;

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void assertOnUIThread() {
        if (!isUIThread()) throw new IllegalStateException("must be called on the UI thread");
    }

    /**
     * Loads AsyncTask on the main thread, so that its handler belongs to the main looper (old
     * Android bound it to whichever thread loaded the class first).
     */
    public static void asyncTaskFix() {
        try {
            Class.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
