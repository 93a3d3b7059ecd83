// Stand-in for the support library's Fragment (support-v4 not served): only the members the code calls.
// Nothing in the app creates or attaches fragments, so this one is never attached to an activity.
package android.support.v4.app;

import android.content.Intent;

public class Fragment {
    public void startActivityForResult(Intent intent, int requestCode) {
        throw new IllegalStateException("Fragment " + this + " not attached to Activity");
    }
}
