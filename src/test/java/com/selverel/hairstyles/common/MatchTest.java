/*
 * Robolectric tests of HairActivity's hair matching. A dialog offers Gallery or Camera, the picked
 * photo goes through hair detection, and the hairstyle thumbnails are re-ordered by score. The
 * helpers draw synthetic photos, open the chooser, answer the gallery intent and poll the progress
 * overlay until matching ends, using AppStart.run to let the app work between steps. assertMatched
 * checks the score order and that the screen after matching equals the screen after choosing the
 * best hairstyle directly. The camera test puts the photo path in a system property for the run
 * and clears it in finally.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selverel.libs.hairdetector.MainHairDetector;
import com.selverel.libs.widget.ProgressOverlay2;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.math.RectUtils;
import com.selverel.stubs.ShadowCameraDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Match my hair: a photo from the gallery or the camera gets the closest hairstyle. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /**
     * The hair colour painted into matching photos; the tests expect it to match "Bob".
     */
    static final int RED = Color.rgb(170, 70, 45);

    /** A face-coloured oval, hair of the colour around and above it (none for 0), plain background. */
    static File photo(int hair) throws Exception {
        // Drawing order matters. First the hair oval, then a background strip from y 420 down that
        // clears the hair below the chin, then the face oval on top. This leaves hair around and
        // above the face.
        Bitmap bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(200, 220, 240));
        Paint p = new Paint();
        // With 0, only the background is painted: no face, so the detector finds no hair.
        if (hair != 0) {
            p.setColor(hair);
            c.drawOval(new RectF(160, 190, 440, 620), p);
            p.setColor(Color.rgb(200, 220, 240));
            c.drawRect(230, 420, 370, 800, p);
            p.setColor(Color.rgb(230, 190, 160));
            c.drawOval(new RectF(200, 270, 400, 530), p);
        }
        // A new temp file in the cache directory for each call, so photos never overwrite each
        // other.
        File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static AlertDialog openMatching(HairActivity a) throws Exception {
        // The match button opens the chooser dialog. Running the app for 100 ms lets it show
        // before the latest dialog is read.
        a.findViewById(R.id.activity_hair_matching_btn).performClick();
        AppStart.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the photo in the gallery and waits until the matching overlay is gone. */
    static void pickFromGallery(HairActivity a, File photo) throws Exception {
        // Item 0 is Gallery, which starts a GET_CONTENT pick for a result.
        shadowOf(openMatching(a)).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The overlay is up right after the result arrives, which shows matching has started.
        assertEquals(View.VISIBLE, ProgressOverlay2.inView(a).getVisibility());
        waitForMatching(a);
    }

    static void waitForMatching(HairActivity a) throws Exception {
        // Polls up to 400 times while the overlay is visible, sleeping 20 ms and running the app
        // each time. The extra run afterwards lets the last steps finish before state is checked.
        for (int i = 0; i < 400 && ProgressOverlay2.inView(a).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            AppStart.run(50);
        }
        AppStart.run(500);
        assertEquals(View.GONE, ProgressOverlay2.inView(a).getVisibility());
        assertEquals(HairActivity.ViewState.main, a.state);
    }

    static List<HairstylesData> thumbnails(HairActivity a) {
        List<HairstylesData> list = new ArrayList<>();
        // Thumbnails in display order, each mapped back to its hairstyle data.
        for (ImageView v : a.hairChooserView.hairHelper.hairViews)
            list.add(HairViewManager.getHair(v));
        return list;
    }

    /**
     * The hairstyle with the lowest score is first among the thumbnails, the rest follow by score,
     * and the photo shows the same hair as when that hairstyle is put on directly.
     */
    static HairstylesData assertMatched(HairActivity a) throws Exception {
        List<HairstylesData> after = thumbnails(a);
        // Scores must not decrease along the list; a lower score is a closer match.
        for (int i = 1; i < after.size(); i++)
            assertTrue(after.get(i - 1).score <= after.get(i).score);
        HairstylesData best = after.get(0);
        // The best score must be strictly lower than the next, so the match is unambiguous.
        assertTrue(best.score < after.get(1).score);
        Bitmap matched = AppStart.screenshot(a);
        // With no hair chosen, the screen must change. Choosing the best style directly must then
        // give back the matched screen pixel for pixel.
        a.onHairSelected(null, null);
        AppStart.run(300);
        assertFalse(matched.sameAs(AppStart.screenshot(a)));
        a.onHairSelected(null, best);
        AppStart.run(300);
        assertTrue(matched.sameAs(AppStart.screenshot(a)));
        return best;
    }

    @Test
    public void galleryPhotoGetsTheClosestHairstyleOrNoHairDetected() throws Exception {
        HairActivity a = AppStart.start();
        AlertDialog chooser = openMatching(a);
        assertEquals("Choose photo from", shadowOf(chooser).getTitle());
        assertArrayEquals(new CharSequence[] { "Gallery", "Camera" }, shadowOf(chooser).getItems());
        // Cancelling the chooser must leave the activity in its main state.
        chooser.cancel();
        AppStart.run(100);
        assertEquals(HairActivity.ViewState.main, a.state);

        List<HairstylesData> before = thumbnails(a);
        pickFromGallery(a, photo(RED));
        // A successful match re-orders the thumbnails.
        assertFalse(before.equals(thumbnails(a)));
        // medium red hair
        assertEquals("Bob", assertMatched(a).name);

        // no face, so no mask
        List<HairstylesData> matched = thumbnails(a);
        pickFromGallery(a, photo(0));
        // A photo with no face shows a dialog, and the thumbnails keep their order from the
        // previous match.
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals("No Hair Detected!", shadowOf(message).getMessage());
        assertEquals(matched, thumbnails(a));
    }

    /** A match pick that brings no picture, or one that can't be read, leaves matching. */
    @Test
    public void cancelledOrUnreadableMatchPickGoesBackToMain() throws Exception {
        HairActivity a = AppStart.start();
        shadowOf(openMatching(a)).clickOnItem(0);
        // A cancelled pick comes back with no data intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(HairActivity.ViewState.main, a.state);

        // A file that isn't an image, so decoding fails.
        File bad = new File(a.getCacheDir(), "bad.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(bad, "not a picture", "UTF-8");
        shadowOf(openMatching(a)).clickOnItem(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(bad)));
        assertEquals(HairActivity.ViewState.main, a.state);

        // the next New Photo -> Gallery picture becomes the model
        Intent started = NewPhotoTest.choose(a, "Gallery");
        File png = NewPhotoTest.picture(new File(a.getFilesDir(), "mine.png"), 300, 400, Bitmap.CompressFormat.PNG);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppStart.run(1000);
        NewPhotoTest.assertRedModel(a, 300, 400);
    }

    /** The hair detector keeps the face box it worked from in the photo's own pixels. */
    @Test
    public void hairDetectorFaceBoxIsInThePhotosPixels() throws Exception {
        Bitmap bmp = android.graphics.BitmapFactory.decodeFile(photo(RED).getPath());
        MainHairDetector detector = new MainHairDetector(bmp, null);
        detector.executeOnExecutor(null);
        // The expected box is the detected face box widened by 0.8 and 0.85 through
        // RectUtils.expandRect. It is in the photo's own pixels, not scaled.
        RectF expected = new RectF(detector.getFacePoints().getFaceBoxDetected());
        RectUtils.expandRect(expected, 0.8f, 0.85f);
        assertEquals(expected, detector.getFaceBox());
    }

    @Test
    public void cameraPictureIsMatched() throws Exception {
        File photo = photo(RED);
        // The property holds the photo path for the whole test; finally clears it so later tests
        // don't inherit it.
        System.setProperty("selverel.cameraImage", photo.getPath());
        try {
            HairActivity a = AppStart.start();
            // the scores the same photo gets from the gallery
            pickFromGallery(a, photo);
            List<HairstylesData> styles = thumbnails(a);
            // Keeps the gallery scores in thumbnail order, to compare with the camera result.
            int[] galleryScores = new int[styles.size()];
            for (int i = 0; i < galleryScores.length; i++)
                galleryScores[i] = styles.get(i).score;
            // Item 1 is Camera. It moves the activity into matching_camera rather than starting
            // another activity.
            shadowOf(openMatching(a)).clickOnItem(1);
            assertEquals(HairActivity.ViewState.matching_camera, a.state);
            // the camera starts a second later; its preview shows in the GL view
            AppStart.run(1500);
            Bitmap shown = AppStart.screenshot(a);
            // Sending a preview frame must change what the GL view shows.
            assertTrue(ShadowCameraDevice.sendPreviewFrame());
            AppStart.run(300);
            assertFalse(shown.sameAs(AppStart.screenshot(a)));

            // a tap on the capture button of the GL view
            View gl = a.hairStyleView;
            long t = SystemClock.uptimeMillis();
            // Centre of the view, 85 percent of the way down, where the test places the capture
            // button.
            float x = gl.getWidth() / 2f, y = gl.getHeight() * 0.85f;
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Waits up to 100 rounds for the capture to leave the camera state before waiting on
            // the overlay.
            for (int i = 0; i < 100 && a.state == HairActivity.ViewState.matching_camera; i++)
                AppStart.run(50);
            waitForMatching(a);
            // upright, the picture scores as the same photo from the gallery does
            for (int i = 0; i < galleryScores.length; i++)
                assertEquals(galleryScores[i], styles.get(i).score, 3);
            assertEquals("Bob", assertMatched(a).name);
        } finally {
            System.clearProperty("selverel.cameraImage");
        }
    }
}
