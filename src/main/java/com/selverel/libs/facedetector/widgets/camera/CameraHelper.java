package com.selverel.libs.facedetector.widgets.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Camera facts needed to turn a taken picture upright.
 */
public class CameraHelper {

    public static class CameraParamsGetter {
        Context context;
        int cameraId;

        // The camera itself is not needed: its facing and sensor orientation come by id.
        public CameraParamsGetter(Context context, Camera camera, int cameraId) {
            this.context = context;
            this.cameraId = cameraId;
        }

        /**
         * Degrees (0, 90, 180 or 270) to rotate the camera's JPEG by so it shows upright on the
         * current display: the sensor orientation less the display rotation, counted the other
         * way for the front camera.
         */
        public int cameraTotalRotation() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = displayDegrees();
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return (info.orientation + degrees) % 360;
            }
            return (info.orientation - degrees + 360) % 360;
        }

        int displayDegrees() {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: return 90;
                case Surface.ROTATION_180: return 180;
                case Surface.ROTATION_270: return 270;
                default: return 0;
            }
        }
    }
}
