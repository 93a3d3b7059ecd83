// Stand-in for the device configuration behind android.app.ActivityManager (Robolectric shadow,
// on top of Robolectric's ShadowActivityManager): the device's GPU supports OpenGL ES 2.0.
package com.selverel.stubs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowGlesActivityManager extends ShadowActivityManager {

    @Implementation
    @Override
    protected void __constructor__(Context context, Handler handler) {
        super.__constructor__(context, handler);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        setDeviceConfigurationInfo(info);
    }
}
