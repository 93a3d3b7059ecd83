package com.selverel.hairstyles.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way Android does, under Robolectric (the host): creates HairActivity,
 * draws the window so that the logo's first draw runs init(), runs the main looper and the
 * render thread until the main screen is up, saves the window as target/screen.png and prints
 * the state and the visible controls, and a dialog when one shows. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Creates HairActivity and brings it up to its main screen, as the host would. */
    public static HairActivity start() throws InterruptedException {
        // the device has a camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        HairActivity activity = Robolectric.buildActivity(HairActivity.class).setup().get();
        screenshot(activity);
        for (int i = 0; i < 100 && activity.state != HairActivity.ViewState.main; i++)
            run(100);
        // the logo fades out
        run(5000);
        return activity;
    }

    /** Runs the main looper for the given time, giving the render thread its turns. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Touches the window with the given pointers (x0, y0, x1, y1, ...), as fingers would. */
    public static void touch(HairActivity activity, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Draws the window as the screen shows it. */
    public static Bitmap screenshot(HairActivity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        return screen;
    }

    static void printVisible(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
                + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printVisible(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void main() throws Exception {
        HairActivity activity = start();
        Bitmap screen = screenshot(activity);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("state: " + activity.state);
        printVisible(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            printVisible(dialog.getWindow().getDecorView(), "dialog: ");
        System.out.println("screen saved: target/screen.png");
    }
}
