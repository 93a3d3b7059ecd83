/*
 * Robolectric tests of HairActivity's New Photo sources: the model picker, the gallery, the camera
 * and the Facebook entry, which reports it is unavailable. The adjust view is tested for dot
 * dragging, pinch zoom and Done, and an activity result that arrives before the activity is ready
 * is checked to be replayed. choose opens the bottom bar's dialog, clicks an entry by its label
 * and returns the intent that was started. picture writes a solid RED image, and assertRedModel
 * checks the model's size and that the renderer shows the red. Results are fed back through the
 * Robolectric shadow or onActivityResult, with AppStart.run giving the app time to load.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selverel.data.Model;
import com.selverel.libs.activities.ModelPickerActivity;
import com.selverel.math.Vectord2D;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewPhotoTest {

    /**
     * assertRedModel expects a red channel of 200 within 8, which leaves room for JPEG loss.
     */
    static final int RED = Color.rgb(200, 40, 40);

    /** New Photo on the bottom bar, then the given entry of "Choose photo from"; returns the intent started. */
    static Intent choose(HairActivity a, String label) throws Exception {
        a.bottomBar.getChildAt(a.bottomBar.getIndex(HairActivity.BarEnum.newPhoto)).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        // The dialog's entries come in this fixed order, and the label is turned into its index
        // for the click.
        assertEquals("[Model, Gallery, Camera, Cancel]", java.util.Arrays.toString(items));
        shadowOf(d).clickOnItem(java.util.Arrays.asList(items).indexOf(label));
        return shadowOf(a).getNextStartedActivity();
    }

    /** A plain picture of w x h in the given colour, written to file. */
    static File picture(File file, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 95 only affects JPEG; PNG ignores it.
            b.compress(format, 95, out);
        }
        return file;
    }

    static void assertRedModel(HairActivity a, int w, int h) {
        // A newly loaded picture lands in the adjust view so its points can be placed.
        assertEquals(HairActivity.ViewState.adjustView, a.state);
        assertEquals(w, a.selectedModel.bmp.getWidth());
        assertEquals(h, a.selectedModel.bmp.getHeight());
        // the renderer shows it
        Bitmap shown = a.getBeforeBitmap();
        assertEquals(w, shown.getWidth());
        // The centre pixel of what the renderer shows must be the picture's red.
        assertEquals(200, Color.red(shown.getPixel(w / 2, h / 2)), 8);
    }

    @SuppressWarnings("unchecked")
    static List<PointF> rendererPoints(HairActivity a) {
        // modelPoints is a field of the renderer's Robolectric shadow, read by reflection.
        return (List<PointF>) ReflectionHelpers.getField(Shadow.extract(a.hairStyleView), "modelPoints");
    }

    @Test
    public void modelPickerSetsThePickedModel() throws Exception {
        HairActivity a = AppStart.start();
        Intent started = choose(a, "Model");
        Activity picker = Robolectric.buildActivity(ModelPickerActivity.class, started).setup().get();
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("public_model://2", shadowOf(picker).getResultIntent().getDataString());
        shadowOf(a).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppStart.run(500);

        assertEquals(HairActivity.ViewState.main, a.state);
        assertEquals("asset://libs/models/model3.jpg", a.selectedModel.fileName);
        Model picked = Application.publicModels[2];
        // The renderer holds model points multiplied by modelScale.
        assertEquals(picked.points[3].x * a.hairStyleView.modelScale, rendererPoints(a).get(3).x, 0.01);
    }

    @Test
    public void galleryPictureBecomesTheModelAndABadFileChangesNothing() throws Exception {
        HairActivity a = AppStart.start();
        Intent started = choose(a, "Gallery");
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        File png = picture(new File(a.getFilesDir(), "mine.png"), 300, 400, Bitmap.CompressFormat.PNG);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppStart.run(1000);
        assertRedModel(a, 300, 400);
        // the dots sit on the photo's face box
        assertTrue(a.adjustView.getPoints(0)[0].x > 0 && a.adjustView.getPoints(0)[0].x < 300);

        Model before = a.selectedModel;
        File bad = new File(a.getCacheDir(), "bad.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(bad, "not a picture", "UTF-8");
        started = choose(a, "Gallery");
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        AppStart.run(500);
        // The unreadable file raises a toast, and the model stays the very same object.
        assertEquals("Could not read file", ShadowToast.getTextOfLatestToast());
        assertSame(before, a.selectedModel);
    }

    @Test
    public void cameraPictureBecomesTheModelAndAMissingOneChangesNothing() throws Exception {
        HairActivity a = AppStart.start();
        Intent started = choose(a, "Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
        // the camera app writes its picture into the output file
        File out = new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(out, 480, 360, Bitmap.CompressFormat.JPEG);
        // The camera result carries no data intent; the picture is read from the output file.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        AppStart.run(1000);
        assertRedModel(a, 480, 360);

        Model before = a.selectedModel;
        started = choose(a, "Camera");
        // With the output file deleted, loading fails. The toast reads "Failed to load" and the
        // model is kept.
        out.delete();
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        AppStart.run(500);
        assertEquals("Failed to load", ShadowToast.getTextOfLatestToast());
        assertSame(before, a.selectedModel);
    }

    @Test
    public void facebookSaysItIsNotAvailable() throws Exception {
        HairActivity a = AppStart.start();
        Model before = a.selectedModel;
        // Goes to the New Photo state directly to reach the layout's own menu.
        a.gotoState(HairActivity.ViewState.newPhoto);
        assertEquals(View.VISIBLE, a.newPhotoLayout.getVisibility());
        a.newPhotoLayout.barMenu.getChildAt(a.newPhotoLayout.barMenu.getIndex(NewPhotoLayout.SelectEnum.facebook)).performClick();
        AppStart.run(200);

        assertEquals("Facebook sign-in is not available", ShadowToast.getTextOfLatestToast());
        // No activity is started, and the model and state are unchanged.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertSame(before, a.selectedModel);
        assertEquals(HairActivity.ViewState.newPhoto, a.state);
        // built with a style, the layout has the same four sources
        assertEquals(4, new NewPhotoLayout(a, null, 0).barMenu.getItemCount());
    }


    @Test
    public void adjustDragsADotAndDoneKeepsIt() throws Exception {
        HairActivity a = AppStart.start();
        View adjust = a.bottomBar.getChildAt(a.bottomBar.getIndex(HairActivity.BarEnum.adjust));
        adjust.performClick();
        AppStart.run(200);
        assertEquals(HairActivity.ViewState.adjustView, a.state);

        // one finger drags point 2 (curve 1, index 1) by 40,30 screen px
        Vectord2D dot = a.adjustView.getPoints(1)[1];
        double x0 = dot.x, y0 = dot.y;
        // The view matrix maps model points to view pixels. Adding the view's window position
        // gives window coordinates for the touches.
        Matrix m = (Matrix) ReflectionHelpers.getField(a.adjustView, "matrix");
        float[] p = {(float) x0, (float) y0};
        m.mapPoints(p);
        int[] loc = new int[2];
        a.adjustView.getLocationInWindow(loc);
        float x = p[0] + loc[0], y = p[1] + loc[1];
        AppStart.touch(a, MotionEvent.ACTION_DOWN, x, y);
        AppStart.touch(a, MotionEvent.ACTION_MOVE, x + 20, y + 15);
        AppStart.touch(a, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        AppStart.touch(a, MotionEvent.ACTION_UP, x + 40, y + 30);
        // mapRadius(1) gives the screen-per-model scale, so a 40, 30 pixel drag moves the dot
        // 40/scale, 30/scale in model units.
        float scale = m.mapRadius(1);
        assertEquals(x0 + 40 / scale, dot.x, 0.5);
        assertEquals(y0 + 30 / scale, dot.y, 0.5);

        // two fingers spread apart zoom in, and move no dot
        double x1 = dot.x;
        AppStart.touch(a, MotionEvent.ACTION_DOWN, 100, 200);
        // The pointer index 1 is packed into the action's high bits.
        AppStart.touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        // The fingers go from 100 px apart to 200 px apart, which doubles the zoom, as checked
        // below.
        AppStart.touch(a, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
        AppStart.touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
        AppStart.touch(a, MotionEvent.ACTION_UP, 50, 200);
        Matrix zoomed = (Matrix) ReflectionHelpers.getField(a.adjustView, "matrix");
        assertEquals(2 * scale, zoomed.mapRadius(1), 0.05);
        assertEquals(x1, dot.x, 0.001);

        // Done stores the point into the model and the renderer
        adjust.performClick();
        AppStart.run(200);
        assertEquals(HairActivity.ViewState.main, a.state);
        double s = a.hairStyleView.modelScale;
        // The model stores the adjust-view x divided by modelScale; the renderer keeps it at the
        // adjust-view value.
        assertEquals(x1 / s, a.selectedModel.points[2].x, 0.01);
        assertEquals(x1, rendererPoints(a).get(2).x, 0.01);
    }

    @Test
    public void aResultDuringInitIsReplayedAfterIt() throws Exception {
        HairActivity a = AppStart.start();
        choose(a, "Gallery");
        // The request code of the gallery pick, reused so the late result matches it.
        int code = shadowOf(a).getNextStartedActivityForResult().requestCode;
        // the system re-creates the activity while the gallery is open
        Bundle saved = new Bundle();
        a.onSaveInstanceState(saved);
        // Created from the saved state and only started, so the activity is not ready when the
        // result arrives.
        ActivityController<HairActivity> c = Robolectric.buildActivity(HairActivity.class).create(saved).start();
        HairActivity b = c.get();
        assertFalse(b.mActivityReady);
        File png = picture(new File(b.getFilesDir(), "late.png"), 200, 260, Bitmap.CompressFormat.PNG);
        // The result comes in before the activity is ready. Finishing the lifecycle must replay
        // it.
        b.onActivityResult(code, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        c.restoreInstanceState(saved).postCreate(saved).resume().visible();
        AppStart.screenshot(b);
        // Polls up to 100 rounds until the replayed picture puts the activity into the adjust
        // view.
        for (int i = 0; i < 100 && b.state != HairActivity.ViewState.adjustView; i++)
            AppStart.run(100);
        assertRedModel(b, 200, 260);
    }
}
