/*
 * Static queries about the display, hardware, storage, network and memory, each read through the
 * application context held by AppKeys. AppKeys.initACRA must therefore have run first, because
 * until then that context is null.
 */
package com.selverel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

/**
 * Screen, storage and hardware facts of the device.
 */
public class DeviceInfo {

    static DisplayMetrics metrics() {
        return AppKeys.getContext().getResources().getDisplayMetrics();
    }

    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /** Pixels per centimetre. */
    public static float ppc() {
        // There are 2.54 cm to an inch, and only the horizontal dpi is used. For example, an xdpi
        // of 320 gives about 126 px per cm.
        return metrics().xdpi / 2.54f;
    }

    /** Physical screen diagonal in centimetres. */
    public static double screenSize() {
        DisplayMetrics m = metrics();
        // Width and height in inches, each divided by its own axis dpi. For example, 1080 px at
        // 420 dpi is about 2.57 in.
        double w = m.widthPixels / m.xdpi, h = m.heightPixels / m.ydpi;
        // Pythagoras gives the diagonal in inches, and multiplying by 2.54 turns it into
        // centimetres.
        return Math.sqrt(w * w + h * h) * 2.54;
    }

    public static int dpToPixels(double dp) {
        // density is the dp scale, so 10 dp at a density of 2.0 gives 20 px, rounded to the
        // nearest pixel.
        return (int) Math.round(dp * metrics().density);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getSmallestWidth() {
        DisplayMetrics m = metrics();
        // The shorter side in pixels, whichever way the screen is turned.
        return Math.min(m.widthPixels, m.heightPixels);
    }

    public static boolean supportsCamera() {
        return AppKeys.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Free bytes on external storage. */
    public static long getAvailableExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppKeys.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which is reported as not connected.
        return info != null && info.isConnected();
    }

    /** Memory class in MB. */
    public static int getMemoryClass() {
        ActivityManager am = (ActivityManager) AppKeys.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }
}
