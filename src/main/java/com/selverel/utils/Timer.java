package com.selverel.utils;

import android.util.Log;

/**
 * Measures elapsed time; it starts when created.
 */
public class Timer {
    long startNanos;

    public Timer() {
        start();
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    /** Seconds since creation or the last start(). */
    public double seconds() {
        return (System.nanoTime() - startNanos) / 1e9;
    }

    public void printTime(String tag, String msg) {
        Log.d(tag, msg + " " + seconds() + " s");
    }
}
