package com.selverel;

/**
 * Accelerometer events. Only the listener interface is used (glView implements it).
 */
public class AccelerometerManager {

    public static interface Listener {
        void onAccelerationChanged(float x, float y, float z);

        void onShake(float force);
    }
}
