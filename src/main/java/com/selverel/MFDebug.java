/*
 * Holds constant build flags and logging wrappers that write to the debug log only while
 * enableLoging is set.
 */
package com.selverel;

import android.util.Log;

public final class MFDebug {

    public static final boolean btrue = true;
    public static final boolean bfalse = false;

    /*
     * Used for builds meant for sale on Amazon.
     */
    public static final boolean forAmazon = true;
    public static final boolean showAds = forAmazon?btrue:bfalse;


    public static final boolean forSamsung = bfalse;


    /**
     * Off by default; both d() overloads check it on each call, so logging can be toggled at
     * runtime.
     */
    public static boolean enableLoging = false;

    public static void d(String msg) {
        if (enableLoging) {
            Log.d("MFDEBUG", msg);
        }
    }

    public static void d(String tag, String msg) {
        if (enableLoging) {
            Log.d(tag, msg);
        }
    }
}
