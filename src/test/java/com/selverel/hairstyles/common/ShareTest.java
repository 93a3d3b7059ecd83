/*
 * Drives HairActivity's share screen under Robolectric: finalized starts the app, puts on the
 * first hairstyle and presses Finalize, then the tests tap the Save, Share, Email and Back bar
 * buttons with synthetic touches. drag sends a down, move, move, up sequence through the root view
 * and then drains the main looper. label finds a shown TextView by its exact text, and press taps
 * that label's parent. The tests check the saved file's folder, name and pixels, the alert on
 * failure, the toast on a repeated save, and the chooser-wrapped send intents.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.makeup.base.widgets.BeforeAfterSliderView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** A finger down at (fx, fy) of the view, moved dx pixels to the right, then up. */
    static void drag(View v, float fx, float fy, float dx) {
        // Window coordinates are the view's window offset plus a fraction of its size; e.g. a view
        // at (10, 200) that is 100 wide gives x = 10 + 0.5 * 100 = 60 for fx 0.5.
        int[] l = new int[2];
        v.getLocationInWindow(l);
        float x = l[0] + fx * v.getWidth(), y = l[1] + fy * v.getHeight();
        // Dispatching at the root view makes the events pass hit testing like a real touch, so
        // parents and overlapping views see them too.
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        // A click fired by ACTION_UP is posted to the main looper rather than run during dispatch,
        // so the looper is idled before the caller checks for results.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the given string,
     * or null; press then fails with a NullPointerException when no such label exists.
     */
    static View label(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = label(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the bar button with the given label. */
    static void press(HairActivity a, String text) throws Exception {
        // The tap goes to the label's parent at its centre, with dx 0 meaning no movement.
        drag((View) label(a.getWindow().getDecorView(), text).getParent(), 0.5f, 0.5f, 0);
        AppStart.run(300);
    }

    /** Starts the app, puts on the first hairstyle and presses Finalize. */
    static HairActivity finalized() throws Exception {
        HairActivity a = AppStart.start();
        drag(((ViewGroup) a.findViewById(R.id.hairRow1)).getChildAt(0), 0.5f, 0.5f, 0);
        AppStart.run(1000);
        press(a, "Finalize");
        // Every test that uses this helper starts from the share state.
        assertEquals(HairActivity.ViewState.share, a.state);
        return a;
    }

    @Test
    public void saveWritesTheAfterPictureOnce() throws Exception {
        HairActivity a = finalized();
        BeforeAfterSliderView slider = a.findViewById(R.id.share_before_after_view);
        // Dragging 80 px right from the slider's middle must move the split to half the width plus
        // 80, within 2 px; e.g. a width of 400 gives 280.
        drag(slider, 0.5f, 0.5f, 80);
        assertEquals(slider.getWidth() / 2 + 80, slider.getXSplit(), 2);

        // a folder that can't be made fails the save
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SelveRel");
        // A plain file takes the folder's name, so the folder cannot be created.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        press(a, "Save");
        assertEquals("There was an error saving the picture",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed save records no path.
        assertNull(a.shareTab.afterSavedPath);
        // Removing the blocking file lets the next Save create the folder.
        folder.delete();

        press(a, "Save");
        File saved = a.shareTab.afterSavedPath;
        assertEquals(folder, saved.getParentFile());
        assertTrue(saved.getName().startsWith("Hairstyles_"));
        // the file holds the after picture: where hair was put on, it has the after colour
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        Bitmap before = a.getBeforeBitmap(), after = a.getFinalBitmap();
        int hairPixels = 0;
        for (int y = 0; y < after.getHeight(); y += 10)
            for (int x = 0; x < after.getWidth(); x += 10)
                if (far(before.getPixel(x, y), after.getPixel(x, y))) {
                    hairPixels++;
                    assertFalse(far(after.getPixel(x, y), file.getPixel(x, y)));
                }
        // At least 50 hair samples are required, so the pixel check cannot pass by finding no hair
        // at all.
        assertTrue(hairPixels > 50);

        // A second Save writes nothing new: the path stays the same and a toast names the file.
        press(a, "Save");
        assertEquals(saved, a.shareTab.afterSavedPath);
        assertEquals("already saved in SelveRel folder as " + saved.getName(), ShadowToast.getTextOfLatestToast());

        // Back returns to main and the slider drops its after bitmap.
        press(a, "Back");
        assertEquals(HairActivity.ViewState.main, a.state);
        assertNull(slider.getAfterBitmap());
    }

    /**
     * Sums the absolute red, green and blue differences, ignoring alpha, and calls them far above
     * 60; e.g. (100,50,50) against (130,70,70) gives 30+20+20 = 70, which is far.
     */
    static boolean far(int c1, int c2) {
        return Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2))
                + Math.abs(Color.blue(c1) - Color.blue(c2)) > 60;
    }

    @Test
    public void shareAndEmailSaveFirstThenSendTheFile() throws Exception {
        HairActivity a = finalized();
        press(a, "Share");
        // Share saves before sending, so a non-empty file must exist afterwards.
        File saved = a.shareTab.afterSavedPath;
        assertTrue(saved.length() > 0);
        Intent send = sent(a);
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Email reuses the file that Share already saved and adds a subject and body text.
        press(a, "Email");
        send = sent(a);
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("My new look", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("new look"));
    }

    /**
     * Pops the next started activity, so each call consumes one intent and must match the presses
     * in order. The started intent must be a chooser wrapping an ACTION_SEND.
     */
    static Intent sent(HairActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction()); // through a chooser
        return send;
    }
}
