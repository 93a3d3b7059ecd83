/*
 * Drives the extras bar of HairActivity through clicks, drags and Back presses, and checks the
 * final bitmap, the view state and view visibility after each step. The helpers wrap
 * AppStart.touch and AppStart.run. Each of click and drag runs the looper for 200 ms after the
 * input, so redraws end before the next bitmap comparison. The first test keeps the unpaid store:
 * free addons go on the picture and can be moved, while starred items only open a prompt. The
 * second test replaces Application.appStore with one that reports every SKU as bought, and puts
 * the saved store back in finally so later tests see the original.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.hairstyles.common.HairActivity.ViewState;
import com.selverel.layout.DrawingToolLayout;
import com.selverel.stubs.ShadowCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The extras bar: addons, crayons, polaroid, mirror, clock, and Clear. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    // extras list order: glasses, crayons, polaroid, accessories, decor, mirror, clock
    static final int GLASSES = 0, CRAYONS = 1, POLAROID = 2, MIRROR = 5, CLOCK = 6;

    /**
     * performClick fires the click listener without any touch dispatch, and the run after it lets
     * the queued work and the redraw finish before the caller reads bitmaps.
     */
    static void click(View v) throws Exception {
        v.performClick();
        AppStart.run(200);
    }

    /**
     * One finger goes down at the start, moves in four equal steps and lifts at the end. For
     * example, (100,100) to (140,160) moves through (110,115), (120,130), (130,145) and (140,160),
     * so the last move already matches the lift point.
     */
    static void drag(HairActivity a, float x0, float y0, float x1, float y1) throws Exception {
        AppStart.touch(a, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++)
            AppStart.touch(a, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        AppStart.touch(a, MotionEvent.ACTION_UP, x1, y1);
        AppStart.run(200);
    }

    /**
     * Gives window coordinates, the same space AppStart.touch sends to the decor view:
     * getLocationInWindow gives the top-left corner, and half the width and height are added to
     * it.
     */
    static float[] centre(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new float[] {loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f};
    }

    /**
     * Searches only inside extrasBar, and casts the result to ViewGroup because the caller walks
     * its children by index.
     */
    static ViewGroup list(HairActivity a, int id) {
        return (ViewGroup) a.extrasBar.findViewById(id);
    }

    /** Clicks an item that must only show the purchase prompt. */
    static void assertLocked(HairActivity a, View item) throws Exception {
        // The bitmap and the state are captured before the click, so the checks after the dismiss
        // prove the locked item changed neither.
        Bitmap before = a.getFinalBitmap();
        ViewState state = a.state;
        click(item);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        // Dismissing matters: otherwise a later assertLocked whose item showed no dialog could
        // still pass on this older dialog that is still showing.
        prompt.dismiss();
        assertEquals(state, a.state);
        assertTrue(a.getFinalBitmap().sameAs(before));
    }

    @Test
    public void freeAddonsGoOnThePictureAndLockedItemsOnlyPrompt() throws Exception {
        HairActivity a = AppStart.start();
        Bitmap photo = a.getFinalBitmap();
        // getIndex maps the enum to the child's position, so the test follows the bar's real order
        // rather than a fixed index.
        click(a.bottomBar.getChildAt(a.bottomBar.getIndex(HairActivity.BarEnum.extras)));
        assertEquals(ViewState.addonView, a.state);
        ViewGroup extras = list(a, R.id.extrasList), glasses = list(a, R.id.glasses);
        click(extras.getChildAt(GLASSES));
        assertEquals(View.VISIBLE, glasses.getVisibility());

        // The first pair carries no star, so the click places it and the final bitmap differs from
        // the photo.
        click(glasses.getChildAt(0));
        Bitmap placed = a.getFinalBitmap();
        assertFalse(placed.sameAs(photo));
        // a finger drags it, two fingers spread to twice the distance and turn it a quarter
        float[] c = centre(a.addonView);
        drag(a, c[0], c[1], c[0] + 40, c[1] + 60);
        Bitmap moved = a.getFinalBitmap();
        assertFalse(moved.sameAs(placed));
        // v0[0] is the scale on x before the two-finger gesture, and it is the baseline for the
        // check below.
        Matrix m = new Matrix();
        a.addonViewDrawable.getItem(0).getMatrix(m);
        float[] v0 = new float[9];
        m.getValues(v0);
        float x = c[0] + 40, y = c[1] + 60;
        // The fingers start 40 px apart along x, at x-20 and x+20. They then move to 80 px apart
        // along y, so the spacing doubles and the line between them turns 90 degrees. The pointer
        // index shifted into the action marks finger 1 as the one going down or up.
        AppStart.touch(a, MotionEvent.ACTION_DOWN, x - 20, y);
        AppStart.touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y);
        AppStart.touch(a, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
        AppStart.touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 40, x, y + 40);
        AppStart.touch(a, MotionEvent.ACTION_UP, x, y - 40);
        AppStart.run(200);
        a.addonViewDrawable.getItem(0).getMatrix(m);
        float[] v1 = new float[9];
        m.getValues(v1);
        // After a quarter turn at scale 2s, the matrix holds cos 90 = 0 in MSCALE_X and 2s·sin 90
        // in MSKEW_Y (index 3). If the item was unrotated before, that gives 0 and 2·v0[0].
        assertEquals(0, v1[0], 0.01);
        assertEquals(2 * v0[0], v1[3], 0.01);
        assertFalse(a.getFinalBitmap().sameAs(moved));

        // the fourth pair carries a star
        assertLocked(a, glasses.getChildAt(3));
        // The locked click added nothing, so only the placed pair is left.
        assertEquals(1, a.addonViewDrawable.getItemCount());

        // Back leaves the glasses, then the extras
        a.onBackPressed();
        assertEquals(View.VISIBLE, extras.getVisibility());
        assertEquals(View.GONE, glasses.getVisibility());
        assertEquals(ViewState.addonView, a.state);
        a.onBackPressed();
        assertEquals(ViewState.main, a.state);
        assertEquals(View.GONE, a.extrasBar.getVisibility());

        // With the extras open again, each locked tool must only prompt while the store is unpaid.
        click(a.bottomBar.getChildAt(a.bottomBar.getIndex(HairActivity.BarEnum.extras)));
        assertLocked(a, extras.getChildAt(CRAYONS));
        assertLocked(a, extras.getChildAt(POLAROID));
        assertLocked(a, extras.getChildAt(MIRROR));
        assertEquals(View.VISIBLE, extras.getVisibility());
    }

    @Test
    public void paidToolsWorkAndClearUndoesAll() throws Exception {
        // The store is saved here so that finally can put it back even when an assertion fails.
        Application.AppStore store = Application.appStore;
        Application.appStore = new Application.AppStore() {
            @Override
            public boolean hasPurchased(String sku) {
                return true;
            }
        };
        try {
            HairActivity a = AppStart.start();
            Bitmap photo = a.getFinalBitmap();
            // Puts on the first hairstyle, and the extra second of looper time lets the render
            // thread finish before the result becomes the baseline for painting.
            click(a.hairChooserView.hairRows[0].getChildAt(0));
            AppStart.run(1000);
            Bitmap hair = a.getFinalBitmap();
            assertFalse(hair.sameAs(photo));
            click(a.bottomBar.getChildAt(a.bottomBar.getIndex(HairActivity.BarEnum.extras)));
            ViewGroup extras = list(a, R.id.extrasList);

            // crayons: the tools open, a colour and the large pen are picked, a stroke paints
            click(extras.getChildAt(CRAYONS));
            assertEquals(ViewState.painting, a.state);
            // Opening the crayons adds the drawing tools as the last child of extrasBar.
            DrawingToolLayout tools = (DrawingToolLayout) a.extrasBar.getChildAt(a.extrasBar.getChildCount() - 1);
            float[] pen = centre(tools.paintPenlayout);
            AppStart.touch(a, MotionEvent.ACTION_DOWN, pen[0], pen[1]);
            AppStart.touch(a, MotionEvent.ACTION_UP, pen[0], pen[1]);
            click(tools.functionButtons.getChildAt(3));
            float[] c = centre(a.painter);
            // The stroke runs diagonally through the painter's centre, so it crosses the hair
            // picture.
            drag(a, c[0] - 80, c[1] - 60, c[0] + 80, c[1] + 40);
            assertFalse(a.getFinalBitmap().sameAs(hair));
            // the eraser takes the stroke off
            click(tools.functionButtons.getChildAt(0));
            drag(a, c[0] - 80, c[1] - 60, c[0] + 80, c[1] + 40);
            // Going over the same path with the eraser brings back exactly the bitmap with hair,
            // so the eraser covers the whole width of the stroke.
            assertTrue(a.getFinalBitmap().sameAs(hair));
            // A second, crossing stroke is left on the picture, so Clear later has paint to
            // remove.
            drag(a, c[0] - 80, c[1] + 60, c[0] + 80, c[1] - 40);
            a.onBackPressed();
            assertEquals(ViewState.addonView, a.state);

            // polaroid: a frame goes on and moves with the finger
            Bitmap painted = a.getFinalBitmap();
            click(extras.getChildAt(POLAROID));
            Bitmap framed = a.getFinalBitmap();
            assertFalse(framed.sameAs(painted));
            // The drag starts at the painter's centre, and the frame must have moved under it.
            drag(a, c[0], c[1], c[0] - 50, c[1] - 80);
            assertFalse(a.getFinalBitmap().sameAs(framed));

            // mirror: the camera runs, pressing it again returns to the addons
            click(extras.getChildAt(MIRROR));
            assertEquals(ViewState.camera, a.state);
            // The looper time lets the camera open before a preview frame is pushed, and the
            // assertion requires that the push succeeds.
            AppStart.run(1500);
            assertTrue(ShadowCameraDevice.sendPreviewFrame());
            AppStart.run(200);
            click(extras.getChildAt(MIRROR));
            assertEquals(ViewState.addonView, a.state);

            // The clock toggles on each click: visible, gone, then visible again. The third click
            // and a second glasses pair leave a clock and an addon for Clear to reset.
            click(extras.getChildAt(CLOCK));
            assertEquals(View.VISIBLE, a.timeDisplay.getVisibility());
            click(extras.getChildAt(CLOCK));
            assertEquals(View.GONE, a.timeDisplay.getVisibility());
            click(extras.getChildAt(CLOCK));
            click(extras.getChildAt(GLASSES));
            click(list(a, R.id.glasses).getChildAt(4));

            click(a.bottomBar.getChildAt(a.bottomBar.getIndex(HairActivity.BarEnum.clear)));
            AppStart.run(500);
            // Clear takes off the hair, the paint, the frame and the addons, so the picture equals
            // the photo from before the hair.
            assertTrue(a.getFinalBitmap().sameAs(photo));
            assertEquals(0, a.addonViewDrawable.getItemCount());
            assertEquals(View.GONE, a.timeDisplay.getVisibility());
        } finally {
            // The original store goes back even when the test fails.
            Application.appStore = store;
        }
    }
}
