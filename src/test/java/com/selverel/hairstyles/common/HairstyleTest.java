package com.selverel.hairstyles.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.makeup.base.data.HairstylesData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Putting on hairstyles, filtering them, hair colours and the before/after thumb, by taps on the screen. */
@RunWith(RobolectricTestRunner.class)
public class HairstyleTest {

    HairActivity a;
    HairChooserView chooser;

    @Before
    public void start() throws Exception {
        a = AppStart.start();
        chooser = a.hairChooserView;
    }

    @Test
    public void tappedThumbnailPutsItsHairstyleOnUntilClear() throws Exception {
        // hairstyles.json holds ids 1..6: shown newest first, alternating between the two rows
        assertEquals("6 4 2 | 5 3 1", shown());
        Bitmap photo = a.getBeforeBitmap();
        assertTrue(a.getFinalBitmap().sameAs(photo));
        assertEquals(View.GONE, chooser.wheels[2].getVisibility());

        putOn(chooser.hairRows[1].getChildAt(2), photo); // 1: Pixie, blonde
        assertEquals(View.VISIBLE, chooser.wheels[2].getVisibility());
        putOn(chooser.hairRows[0].getChildAt(0), photo); // 6: Mane, red

        // the thumb shows the other picture: the photo without the hair, then with it
        assertEquals("BEFORE", a.beforeAfter.text.getText());
        Bitmap without = thumb();
        tapView(a.beforeAfter.layout);
        assertEquals("AFTER", a.beforeAfter.text.getText());
        assertFalse(thumb().sameAs(without));
        tapView(a.beforeAfter.layout);
        assertEquals("BEFORE", a.beforeAfter.text.getText());
        assertTrue(thumb().sameAs(without));

        tapView(a.bottomBar.getChildAt(a.bottomBar.getIndex(HairActivity.BarEnum.clear)));
        assertTrue(a.getFinalBitmap().sameAs(photo));
        assertEquals(View.GONE, chooser.wheels[2].getVisibility());
    }

    @Test
    public void filterWheelLeavesTheMatchingThumbnailsAndAllBringsThemBack() throws Exception {
        tapWheel(1, 0); // Short
        assertEquals("4 | 1", shown());
        // a touch that the system cancels leaves no press behind for the next tap
        float[] p = segment(1, 0);
        AppStart.touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
        AppStart.touch(a, MotionEvent.ACTION_CANCEL, p[0], p[1]);
        tapWheel(1, 4); // Red
        assertEquals("6 | 2", shown());
        // Brown, the sixth label, comes into the quarter when the wheel is turned
        drag(1, 4, 1);
        tapWheel(1, 4);
        assertEquals("4 | 3", shown());
        tapWheel(0, 0); // All
        assertEquals("6 4 2 | 5 3 1", shown());
        // a second load of the hairstyles lays out the same thumbnails
        chooser.onLoadFinished(null, null);
        assertEquals("6 4 2 | 5 3 1", shown());
    }

    @Test
    public void freeColourRecoloursTheHairAndPremiumShowsThePrompt() throws Exception {
        Bitmap photo = a.getBeforeBitmap();
        tapView(chooser.hairRows[0].getChildAt(0));
        Bitmap hair = a.getFinalBitmap();

        tapWheel(2, 0); // the first colour is free
        Bitmap coloured = a.getFinalBitmap();
        int[] p = pixels(photo), h = pixels(hair), c = pixels(coloured);
        int hairPixels = 0, recoloured = 0;
        for (int i = 0; i < p.length; i++) {
            if (h[i] == p[i]) {
                assertEquals("outside the hair", h[i], c[i]);
            } else {
                hairPixels++;
                if (c[i] != h[i])
                    recoloured++;
            }
        }
        assertTrue(recoloured > hairPixels * 9 / 10);

        tapWheel(2, 1); // every other colour is premium: the store is unpaid
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        assertTrue(a.getFinalBitmap().sameAs(coloured));

        prompt.dismiss();
        Application.AppStore store = Application.appStore;
        Application.appStore = new Application.AppStore() {
            @Override
            public boolean hasPurchased(String sku) {
                return true;
            }
        };
        try {
            tapWheel(2, 1);
            assertFalse(a.getFinalBitmap().sameAs(coloured));
        } finally {
            Application.appStore = store;
        }
    }

    // Taps the thumbnail: the after picture gains hair of its style's mean colour.
    void putOn(View thumb, Bitmap photo) throws Exception {
        tapView(thumb);
        int m = HairViewManager.getHair(thumb).meanRGB, hair = meanOfChanges(photo, a.getFinalBitmap());
        assertEquals(Color.red(m), Color.red(hair), 20);
        assertEquals(Color.green(m), Color.green(hair), 20);
        assertEquals(Color.blue(m), Color.blue(hair), 20);
    }

    Bitmap thumb() {
        return ((BitmapDrawable) a.beforeAfter.image.getDrawable()).getBitmap();
    }

    String shown() {
        StringBuilder s = new StringBuilder();
        for (ViewGroup row : chooser.hairRows) {
            s.append(s.length() == 0 ? "" : "| ");
            for (int i = 0; i < row.getChildCount(); i++)
                if (HairViewManager.getHair(row.getChildAt(i)) != null)
                    s.append(HairViewManager.getHair(row.getChildAt(i)).HairStyleId).append(' ');
        }
        return s.toString().trim();
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    // mean colour of the pixels that differ, black when none
    static int meanOfChanges(Bitmap from, Bitmap to) {
        int[] f = pixels(from), t = pixels(to);
        long n = 0, r = 0, g = 0, b = 0;
        for (int i = 0; i < f.length; i++)
            if (f[i] != t[i]) {
                n++;
                r += Color.red(t[i]);
                g += Color.green(t[i]);
                b += Color.blue(t[i]);
            }
        return n == 0 ? Color.BLACK : Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }


    void tap(float x, float y) throws Exception {
        AppStart.touch(a, MotionEvent.ACTION_DOWN, x, y);
        AppStart.run(50);
        AppStart.touch(a, MotionEvent.ACTION_UP, x, y);
        AppStart.run(100);
        // the loader covers the screen while the render thread works: a person waits for it
        for (int i = 0; i < 100 && a.loaderOverlay.getVisibility() == View.VISIBLE; i++)
            AppStart.run(50);
    }

    void tapView(View v) throws Exception {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        tap(loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f);
    }

    // The middle of segment i of wheel w (0 All, 1 filter, 2 colour). The wheels are nested quarter
    // rings round the bottom-right corner, each from the inner one's edge to its own; segments go up
    // from the left, the filter wheel fitting 5 to the quarter, the colour wheel 4.
    float[] segment(int w, double i) {
        View v = chooser.wheels[w];
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        double r = ((w == 0 ? 0 : chooser.wheels[w - 1].getWidth()) + v.getWidth()) / 2.0;
        double phi = w == 0 ? Math.PI / 4 : (i + 0.5) * Math.PI / 2 / (w == 1 ? 5 : 4);
        return new float[] { (float) (loc[0] + v.getWidth() - r * Math.cos(phi)), (float) (loc[1] + v.getHeight() - r * Math.sin(phi)) };
    }

    void tapWheel(int w, int i) throws Exception {
        float[] p = segment(w, i);
        tap(p[0], p[1]);
    }

    // drags wheel w from segment position from to to, then lets it come to rest while the screen is drawn
    void drag(int w, int from, int to) throws Exception {
        float[] p = segment(w, from);
        AppStart.touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int k = 1; k <= 10; k++) {
            AppStart.run(50);
            p = segment(w, from + (to - from) * k / 10.0);
            AppStart.touch(a, MotionEvent.ACTION_MOVE, p[0], p[1]);
        }
        AppStart.run(50);
        AppStart.touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
        // the wheel turns on its redraws
        for (int k = 0; k < 40; k++) {
            AppStart.run(50);
            AppStart.screenshot(a);
        }
    }
}
