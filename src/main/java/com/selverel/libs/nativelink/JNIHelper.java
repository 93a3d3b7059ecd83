package com.selverel.libs.nativelink;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Loading of the app's native libraries.
 */
public class JNIHelper {
    private static final Set<String> loaded = new HashSet<String>();

    /** Loads the library once; later calls for the same name do nothing. */
    public static synchronized void smartLoadLibrary(String name) {
        if (!loaded.contains(name)) {
            System.loadLibrary(name);
            loaded.add(name);
        }
    }

    /** The native side needs nothing from the activity, so this only hands back a helper. */
    public static JNIHelper init(Activity activity) {
        return new JNIHelper();
    }
}
