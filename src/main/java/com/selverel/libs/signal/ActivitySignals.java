/*
 * Walks the activity's view tree depth first from the decor view, handing each view that
 * implements SignalListener to the manager; a group that is itself a listener is registered and
 * its children are still searched.
 */
package com.selverel.libs.signal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ActivitySignals {

    /** Registers every view of the activity's window that is a SignalListener. */
    public static void registerAllChildren(Activity activity, SignalManager signals) {
        register(activity.getWindow().getDecorView(), signals);
    }

    static void register(View view, SignalManager signals) {
        // Views added after the walk are not reached; walking again is harmless because
        // registerAll ignores listeners already registered.
        if (view instanceof SignalManager.SignalListener) signals.registerAll((SignalManager.SignalListener) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) register(group.getChildAt(i), signals);
        }
    }
}
