// Stand-in for the phone's cameras behind android.hardware.Camera (Robolectric shadow, on top of
// Robolectric's ShadowCamera). The device has a back camera (0, sensor turned 90°) and a front
// camera (1, 270°). The camera sees the picture whose file path is in the system property
// selverel.cameraImage (upright), or else a plain grey frame. takePicture with a JPEG callback
// answers with a JPEG of what the sensor sees; preview frames (NV21, preview size) are fed with
// sendPreviewFrame().
package com.selverel.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static volatile ShadowCameraDevice previewing;

    @RealObject
    private Camera camera;
    private int cameraId;

    @Implementation
    protected static int getNumberOfCameras() {
        addCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        addCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ((ShadowCameraDevice) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    // Like a camera, answers later on the main looper.
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    sensorPicture().compress(Bitmap.CompressFormat.JPEG, 90, out);
                    jpeg.onPictureTaken(out.toByteArray(), camera);
                }
            }
        });
    }

    /**
     * Delivers one preview frame (NV21, at the preview size) of what the previewing camera sees to
     * its preview callback, on the calling thread. False when no camera is previewing.
     */
    public static boolean sendPreviewFrame() {
        ShadowCameraDevice device = previewing;
        if (device == null) {
            return false;
        }
        Camera.Size size = device.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        Bitmap sensor = device.sensorPicture();
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float scale = Math.max(w / (float) sensor.getWidth(), h / (float) sensor.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - sensor.getWidth() * scale) / 2, (h - sensor.getHeight() * scale) / 2);
        new Canvas(frame).drawBitmap(sensor, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);

        // The camera fills the buffer the app queued, when it is large enough.
        byte[] data;
        List<byte[]> buffers = device.getAddedCallbackBuffers();
        if (!buffers.isEmpty() && buffers.get(buffers.size() - 1).length >= w * h * 3 / 2) {
            data = buffers.get(buffers.size() - 1);
        } else {
            data = new byte[w * h * 3 / 2];
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                data[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    data[uv] = (byte) clamp(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    data[uv + 1] = (byte) clamp(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                }
            }
        }
        device.invokePreviewCallback(data);
        return true;
    }

    // What the sensor sees: the picture turned back by the sensor's orientation.
    private Bitmap sensorPicture() {
        String path = System.getProperty("selverel.cameraImage");
        Bitmap scene = null;
        if (path != null) {
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(path));
                scene = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (scene == null) {
            Bitmap grey = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            grey.eraseColor(Color.GRAY);
            return grey;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(cameraId, info);
        Matrix m = new Matrix();
        m.setRotate((360 - info.orientation) % 360);
        return Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), m, true);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }

    private static void addCameras() {
        if (ShadowCamera.getNumberOfCameras() > 0) {
            return;
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        addCameraInfo(1, front);
    }
}
