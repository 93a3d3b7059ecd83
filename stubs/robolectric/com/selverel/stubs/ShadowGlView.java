// Stand-in for the native side (libselverel) of com.selverel.glView (Robolectric shadow): the
// bookkeeping natives. Natives not listed here keep Robolectric's default (no-op, 0).
package com.selverel.stubs;

import com.selverel.glView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(glView.class)
public class ShadowGlView extends ShadowGLDevice {

    // The surface size in px, as the native side learns it.
    protected volatile float surfaceWidth;
    protected volatile float surfaceHeight;

    // Pushes and pops across the JNI boundary are balanced.
    @Implementation
    protected int jniCheck() {
        return 3;
    }

    @Implementation
    protected void jniOnSurfaceChanged(float width, float height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    // A finger left the view. The plain native UI has nothing to press.
    @Implementation
    protected void jniTouchEnd(float x, float y, double pressure, int pid, double time) {
    }

    // The native UI is ready at once.
    @Implementation
    protected int jniRootViewCreated() {
        return 1;
    }

    // Nothing animates, so no further frame is needed.
    @Implementation
    protected int drawFrame() {
        return 0;
    }
}
