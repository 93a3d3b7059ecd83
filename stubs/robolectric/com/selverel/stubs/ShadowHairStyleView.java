// Stand-in for the native renderer (libselverel) behind com.selverel.hairstyles.common.HairStyleView
// (Robolectric shadow). It keeps the scene (model photo and points, hair with its points and
// colour, addons with their matrices, the view transform, the camera frame) and draws it plainly
// with a Canvas: no warping, no GL. The hair is scaled so the bounding box of its points covers
// the box of the model points.
package com.selverel.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.selverel.hairstyles.common.HairStyleView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(HairStyleView.class)
public class ShadowHairStyleView extends ShadowGlView {

    // Natives run on both the UI thread and the render thread.
    private final Object scene = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Bitmap photo;
    private final List<PointF> modelPoints = new ArrayList<PointF>();
    // Photo px to view px; null means the photo fitted inside the view.
    private Matrix viewMatrix;

    private Bitmap hairSource;
    private Bitmap hair;
    private final List<PointF> hairPoints = new ArrayList<PointF>();
    private int[][] hairColor;
    private boolean hairShown = true;

    private final List<Bitmap> addons = new ArrayList<Bitmap>();
    private final List<Matrix> addonMatrices = new ArrayList<Matrix>();

    private Bitmap cameraFrame;
    private boolean cameraShown;
    private volatile boolean captureShown;
    private boolean cameraFlip;
    private boolean cameraRotate180;

    @Implementation
    protected void jniSetBitmap(Bitmap bmp) {
        synchronized (scene) {
            photo = bmp.copy(Bitmap.Config.ARGB_8888, false);
            viewMatrix = null;
        }
    }

    @Implementation
    protected void jniSetModelPoint(int i, float x, float y) {
        synchronized (scene) {
            setPoint(modelPoints, i, x, y);
        }
    }

    @Implementation
    protected void jniSetHairPoint(int i, float x, float y) {
        synchronized (scene) {
            setPoint(hairPoints, i, x, y);
        }
    }

    // The alpha image is black where the hair is: front takes its inverse as alpha, in place.
    @Implementation
    protected void jniCombineHair(Bitmap front, Bitmap alpha) {
        int w = front.getWidth();
        int h = front.getHeight();
        int[] mask = new int[w * h];
        alpha.getPixels(mask, 0, w, 0, 0, w, h);
        ByteBuffer buffer = ByteBuffer.allocate(front.getByteCount());
        front.copyPixelsToBuffer(buffer);
        byte[] rgba = buffer.array();
        for (int i = 0; i < mask.length; i++) {
            int a = 255 - ((mask[i] >> 16) & 0xff);
            int oldA = rgba[4 * i + 3] & 0xff;
            // Premultiplied bytes: scale the colour from the old alpha to the new one.
            for (int c = 0; c < 3; c++) {
                rgba[4 * i + c] = (byte) (oldA == 0 ? 0 : Math.min(255, (rgba[4 * i + c] & 0xff) * a / oldA));
            }
            rgba[4 * i + 3] = (byte) a;
        }
        buffer.rewind();
        front.setHasAlpha(true);
        front.copyPixelsFromBuffer(buffer);
    }

    @Implementation
    protected void jniSetHairBitmap(Bitmap bmp) {
        synchronized (scene) {
            hairSource = bmp == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, false);
            colorHair();
        }
    }

    @Implementation
    protected void jniSetHairColor(int[] rhistogram, int[] ghistogram, int[] bhistogram, int[] colorhistogram) {
        synchronized (scene) {
            hairColor = new int[][] { rhistogram, ghistogram, bhistogram };
            colorHair();
        }
    }

    @Implementation
    protected void jniShowHair(int show) {
        synchronized (scene) {
            hairShown = show != 0;
        }
    }

    @Implementation
    protected float jniGetXSize() {
        synchronized (scene) {
            return photo == null ? 0 : values(photoToView())[Matrix.MSCALE_X] * photo.getWidth();
        }
    }

    @Implementation
    protected float jniGetXOffset() {
        synchronized (scene) {
            return values(photoToView())[Matrix.MTRANS_X];
        }
    }

    // The photo's bottom edge, measured up from the view's bottom (GL).
    @Implementation
    protected float jniGetYOffset() {
        synchronized (scene) {
            float[] v = values(photoToView());
            float height = photo == null ? 0 : photo.getHeight();
            return surfaceHeight - (v[Matrix.MTRANS_Y] + v[Matrix.MSCALE_Y] * height);
        }
    }

    @Implementation
    protected void jniSetMatrixVals(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
        synchronized (scene) {
            viewMatrix = new Matrix();
            viewMatrix.setValues(new float[] { m00, m01, m02, m10, m11, m12, m20, m21, m22 });
        }
    }

    @Implementation
    protected void jniAddAddon(Bitmap bmp) {
        synchronized (scene) {
            addons.add(bmp);
            addonMatrices.add(new Matrix());
        }
    }

    @Implementation
    protected void jniRemoveAddon(int index) {
        synchronized (scene) {
            addons.remove(index);
            addonMatrices.remove(index);
        }
    }

    @Implementation
    protected void jniSetAddonMatrixVals(int index, float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
        synchronized (scene) {
            // An item can reach the item list a frame before its addon is added here.
            if (index < addonMatrices.size()) {
                addonMatrices.get(index).setValues(new float[] { m00, m01, m02, m10, m11, m12, m20, m21, m22 });
            }
        }
    }

    // The NV21 frame's Y plane, as grey.
    @Implementation
    protected void jniUpdateCamera(byte[] yuv, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = yuv[i] & 0xff;
            pixels[i] = Color.rgb(y, y, y);
        }
        Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        synchronized (scene) {
            cameraFrame = frame;
        }
    }

    @Implementation
    protected void jniShowCamera(int shown) {
        synchronized (scene) {
            cameraShown = shown != 0;
        }
    }

    @Implementation
    protected void jniShowCapture(int shown) {
        captureShown = shown != 0;
    }

    @Implementation
    protected void jniCameraFlip(int shown) {
        synchronized (scene) {
            cameraFlip = shown != 0;
        }
    }

    @Implementation
    protected void jniCameraRotate180(int shown) {
        synchronized (scene) {
            cameraRotate180 = shown != 0;
        }
    }

    // A tap while the capture button is shown takes the picture.
    @Override
    @Implementation
    protected void jniTouchEnd(float x, float y, double pressure, int pid, double time) {
        if (captureShown) {
            ((HairStyleView) realView).captureCamera();
        }
    }

    @Implementation
    protected void jniRenderBefore(Bitmap bmp) {
        synchronized (scene) {
            Canvas canvas = new Canvas(bmp);
            if (photo != null) {
                canvas.drawBitmap(photo, 0, 0, paint);
            }
        }
    }

    @Implementation
    protected void jniRenderAfter(Bitmap bmp) {
        synchronized (scene) {
            drawScene(new Canvas(bmp), new Matrix(), true);
        }
    }

    @Override
    @Implementation
    protected int drawFrame() {
        Bitmap frame = frameBuffer();
        if (frame == null) {
            return 0;
        }
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        synchronized (scene) {
            if (cameraShown && cameraFrame != null) {
                drawCamera(canvas);
                if (captureShown) {
                    Paint button = new Paint(Paint.ANTI_ALIAS_FLAG);
                    button.setColor(Color.WHITE);
                    button.setStyle(Paint.Style.STROKE);
                    float r = Math.min(surfaceWidth, surfaceHeight) / 12;
                    button.setStrokeWidth(r / 4);
                    canvas.drawCircle(surfaceWidth / 2, surfaceHeight - 2 * r, r, button);
                }
            } else {
                drawScene(canvas, photoToView(), hairShown);
            }
        }
        return 0;
    }

    // Photo, then hair, then addons, all through toTarget (photo px to target px).
    private void drawScene(Canvas canvas, Matrix toTarget, boolean withHair) {
        if (photo != null) {
            canvas.drawBitmap(photo, toTarget, paint);
        }
        if (withHair && hair != null) {
            RectF from = bounds(hairPoints);
            RectF to = bounds(modelPoints);
            Matrix m = new Matrix();
            m.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
            m.postConcat(toTarget);
            canvas.drawBitmap(hair, m, paint);
        }
        for (int i = 0; i < addons.size(); i++) {
            Matrix m = new Matrix(addonMatrices.get(i));
            m.postConcat(toTarget);
            canvas.drawBitmap(addons.get(i), m, paint);
        }
    }

    // The sensor frame turned upright for the portrait screen (camera 0 is turned a further 180°,
    // the others mirrored), covering the view.
    private void drawCamera(Canvas canvas) {
        Matrix m = new Matrix();
        m.setTranslate(-cameraFrame.getWidth() / 2f, -cameraFrame.getHeight() / 2f);
        m.postRotate(cameraRotate180 ? 90 : 270);
        if (cameraFlip) {
            m.postScale(-1, 1);
        }
        float scale = Math.max(surfaceWidth / cameraFrame.getHeight(), surfaceHeight / cameraFrame.getWidth());
        m.postScale(scale, scale);
        m.postTranslate(surfaceWidth / 2, surfaceHeight / 2);
        canvas.drawBitmap(cameraFrame, m, paint);
    }

    private Matrix photoToView() {
        if (viewMatrix != null) {
            return viewMatrix;
        }
        Matrix m = new Matrix();
        if (photo != null) {
            float scale = Math.min(surfaceWidth / photo.getWidth(), surfaceHeight / photo.getHeight());
            m.setScale(scale, scale);
            m.postTranslate((surfaceWidth - photo.getWidth() * scale) / 2, (surfaceHeight - photo.getHeight() * scale) / 2);
        }
        return m;
    }

    // A hair pixel of gray level g takes the colour (r[g], g[g], b[g]) of the tables.
    private void colorHair() {
        if (hairSource == null || hairColor == null) {
            hair = hairSource;
            return;
        }
        int w = hairSource.getWidth();
        int h = hairSource.getHeight();
        int[] pixels = new int[w * h];
        hairSource.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int g = Math.min(255, (int) (0.21f * Color.red(p) + 0.72f * Color.green(p) + 0.07f * Color.blue(p)));
            pixels[i] = Color.argb(Color.alpha(p), clamp(hairColor[0][g]), clamp(hairColor[1][g]), clamp(hairColor[2][g]));
        }
        hair = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    private static RectF bounds(List<PointF> points) {
        RectF r = null;
        for (PointF p : points) {
            if (r == null) {
                r = new RectF(p.x, p.y, p.x, p.y);
            } else {
                r.union(p.x, p.y);
            }
        }
        return r == null ? new RectF() : r;
    }

    private static void setPoint(List<PointF> points, int i, float x, float y) {
        while (points.size() <= i) {
            points.add(new PointF());
        }
        points.get(i).set(x, y);
    }
}
