/*
 * Robolectric tests that call library classes directly, the way their callers would, with small
 * inputs built inside each test: face and teeth masks, a brand colour list, hair packages,
 * resource adapters, the swatch cache, asset export, custom views and face detection. Each test
 * makes its own bitmaps, strings or files under the application's files directory and then checks
 * pixels, parsed values or file contents. The read and put helpers keep all file text in UTF-8.
 * The face helper paints a skin-coloured oval on white. serverFaceDetect runs the server task and
 * collects its one answer, and landmarks gives the local detector's points for the same picture so
 * the two can be compared.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.*;
import android.view.View;
import android.widget.*;

import com.selverel.data.*;
import com.selverel.gpu.view.AutoFitGPUImageView;
import com.selverel.hairstyles.common.libs.drawable.IOFadeDrawable;
import com.selverel.hairstyles.common.libs.widget.*;
import com.selverel.hairstyles.common.matching.*;
import com.selverel.hairstyles.common.matching.debug.DebugUtils;
import com.selverel.libs.facedetector.MainFaceDetector;
import com.selverel.libs.facedetector.OpenCVHelper;
import com.selverel.makeup.base.data.*;
import com.selverel.math.*;

import java.io.*;
import java.util.*;

import org.apache.commons.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

/** The library parts that the main screen does not use, called as their callers would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * The Robolectric application, so getFilesDir and getDir point into the test sandbox and
     * nothing outside it is touched.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    static String read(InputStream in) throws IOException {
        return IOUtils.toString(in, "UTF-8");
    }

    /**
     * FileUtils.write creates any missing parent directories, so a test can write into a directory
     * such as "pack" before it exists.
     */
    static void put(File dir, String name, String text) throws IOException {
        FileUtils.write(new File(dir, name), text, "UTF-8");
    }

    @Test
    public void faceLiftMasksFeaturesAndCopiesTheFaceBox() {
        FacePoints fp = new FacePoints();
        // A 200 x 200 face box at 50,60; the default eye, brow and lip points are laid out inside
        // it.
        MFRect box = new MFRect();
        box.x = 50; box.y = 60; box.width = 200; box.height = 200;
        fp.setDefaultEye(box, true);
        fp.setDefaultEye(box, false);
        fp.setDefaultBrow(true);
        fp.setDefaultBrow(false);
        fp.setDefaultOuterLip(box);
        FaceLift lift = new FaceLift();
        // With no face box set, no mask can be made, and the result is null.
        assertNull(lift.getBrowEyeMouthMask(fp));
        // The box as left, top, right, bottom: 50 + 200 = 250 and 60 + 200 = 260 match the MFRect
        // above.
        lift.setFacebox(new int[] {50, 60, 250, 260});
        Bitmap mask = lift.getBrowEyeMouthMask(fp);
        // an eye and the mouth are white in box coordinates, the forehead is not
        assertTrue(Color.alpha(mask.getPixel(47, 80)) > 128);
        assertTrue(Color.alpha(mask.getPixel(100, 177)) > 128);
        // (100, 15) is picture point (150, 75), near the top of the box where no feature is drawn,
        // so it stays fully transparent.
        assertEquals(0, Color.alpha(mask.getPixel(100, 15)));

        Bitmap face = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        face.setPixel(60, 70, Color.RED);
        // The lifted face is cut from the face box, so the red pixel at (60, 70) shows at (60 -
        // 50, 70 - 60) = (10, 10).
        lift.resetFaceLiftedFace(face);
        assertEquals(Color.RED, lift.getFaceliftedFace().getPixel(10, 10));
    }

    @Test
    public void teethMaskCoversTheOpenMouth() {
        FacePoints fp = new FacePoints();
        // The mouth is closed and no lip points are set, so no teeth mask is returned.
        assertNull(new TeethWhiten().getTeethMask(fp));
        fp.setIsMouthOpen(true);
        // Four inner-lip points spanning x 100..180 and y 185..215, stored from IL_INDEX on.
        fp.setFacePoints(new Vector2D[] {new Vector2D(100, 200), new Vector2D(140, 185), new Vector2D(180, 200),
                new Vector2D(140, 215)}, FacePoints.IL_INDEX, 4);
        TeethWhiten teeth = new TeethWhiten();
        Bitmap mask = teeth.getTeethMask(fp);
        // The mask is the points' bounding box: 180 - 100 = 80 wide and 215 - 185 = 30 high.
        assertEquals(80, mask.getWidth());
        assertEquals(30, mask.getHeight());
        // Mask centre (40, 15) is picture point (140, 200), inside the lip shape; the corner (1,
        // 1) lies outside it.
        assertTrue(Color.alpha(mask.getPixel(40, 15)) > 128);
        assertEquals(0, Color.alpha(mask.getPixel(1, 1)));
    }

    @Test
    public void brandColorsParseAndSortByBrightness() {
        // Each record runs from MAKEOVER_START to MAKEOVER_END as key and value lines. The second
        // record has no brand or shade, and its blue of 300 is out of range.
        String text = "MAKEOVER_START\nname\nCoral\nbrand\nAcme\nshade\nwarm\nrgb\n255,128,0\nMAKEOVER_END\n"
                + "MAKEOVER_START\nname\nInk\nrgb\n10,20,300\nMAKEOVER_END\n";
        BrandColorList list = new BrandColorList();
        // parseStream returns the number of records it read.
        assertEquals(2, list.parseStream(new ByteArrayInputStream(text.getBytes())));
        // The rgb line packs to 0xFF8000 with no alpha byte.
        assertEquals(0xFF8000, list.brandItems.get(0).color);
        // The full name is brand, name, then "in" and the shade.
        assertEquals("Acme Coral in warm", list.brandItems.get(0).getFullName());
        // 285 equals 10 + 20 + 255: the sum of the channels, with the blue of 300 held at 255.
        assertEquals(285, list.brandItems.get(1).brightness());
        // Sorting is by brightness from low to high. Ink (285) comes before Coral (255 + 128 + 0 =
        // 383).
        list.sort();
        assertEquals("Ink", list.brandItems.get(0).getName());
    }

    @Test
    public void hairPackageReadsItsPlistAndChecksItemFiles() throws IOException {
        File dir = new File(ctx.getFilesDir(), "pack");
        // The plist holds an array of entries, each an array of three strings: thumbnail, front
        // and alpha file names.
        put(dir, "info.plist", "<plist><array><array><string>t.png</string><string>f.png</string>"
                + "<string>a.png</string></array></array></plist>");
        put(dir, "t.png", "thumb");
        put(dir, "f.png", "front");
        HairPackage pack = new HairPackage();
        pack.setDir(dir.getPath());
        List<?> entry = (List<?>) pack.loadPList().get(0);
        HairItem item = new HairItem();
        item.thumbnail = (String) entry.get(0);
        item.front = (String) entry.get(1);
        item.alpha = (String) entry.get(2);
        // Turns the bare names into paths under the package directory, so allFilesExist can look
        // for them on disk.
        item.prependDir(dir.getPath());
        // The alpha file is not written yet, so the item is incomplete until a.png is added below.
        assertFalse(pack.allFilesExist(item));
        put(dir, "a.png", "alpha");
        assertTrue(pack.allFilesExist(item));
        // open takes a name relative to the package directory.
        assertEquals("front", read(pack.open("f.png")));
    }

    @Test
    public void multiResourcesListAndOpenAcrossAdapters() throws IOException {
        File dir = new File(ctx.getFilesDir(), "extra");
        put(dir, "note.txt", "from file");
        MultiResourcesManager.FileAdapter files = new MultiResourcesManager.FileAdapter();
        files.setDir(dir);
        MultiResourcesManager.MultiAdapter all = new MultiResourcesManager.MultiAdapter();
        // The asset adapter reads from libs/models in the APK assets, and the file adapter reads
        // from a plain directory. The multi adapter merges both.
        all.addAdapter(new MultiResourcesManager.AssetAdapter(ctx.getAssets(), "libs/models"));
        all.addAdapter(files);
        // list joins the names from every adapter, so asset and file names show up together.
        assertTrue(Arrays.asList(all.list()).containsAll(Arrays.asList("model1.jpg", "info.plist", "note.txt")));
        // Reopenable keeps the adapter and the name so the stream can be opened again on demand.
        assertEquals("from file", read(new MultiResourcesManager.Reopenable(all, "note.txt").reopen()));
        assertTrue(read(all.open("info.plist")).contains("model1.jpg"));
        // A name that no adapter has gives null, not an exception.
        assertNull(all.open("missing.txt"));
    }

    @Test
    public void hairSwatchesFromMaskAreStoredAndReadBack() throws IOException {
        // a downloaded set of hairstyles (directory 5)
        ctx.getSharedPreferences("database", Context.MODE_PRIVATE).edit().putInt("hairstyles_id", 5).commit();
        HairstylesManager styles = new HairstylesManager() {
            @Override
            protected boolean checkResourcesReady() {
                return true;
            }
        };
        File dir = styles.getCurrentDirectory();
        // An empty style list is enough for load, since the hair is passed in directly below.
        put(dir, "hairstyles.json", "[]");
        Bitmap front = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Bitmap alpha = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        alpha.eraseColor(Color.WHITE);
        // The left half, x 0..9, is red in front and black in alpha, which marks hair. The right
        // half stays white in alpha, so it is not hair.
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 10; x++) {
                front.setPixel(x, y, Color.rgb(200, 40, 40));
                alpha.setPixel(x, y, Color.BLACK); // black is hair
            }
        new File(dir, "images").mkdir();
        front.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "images/f.png")));
        alpha.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "images/a.png")));
        // Loads the set's details so the manager can resolve the image names under images/.
        styles.getLoadDetails().load();

        HairSwatchManager swatches = HairSwatchManager.getInstance();
        swatches.setHairstyleManager(styles);
        HairstylesData hair = new HairstylesData();
        hair.HairStyleId = 9101;
        hair.front = "f.png";
        hair.alpha = "a.png";
        // The 10 x 20 = 200 hair pixels are all one colour, so exactly one swatch comes back.
        List<SwatchInfoHolder> got = swatches.getHairstyleSwatches(hair);
        assertEquals(1, got.size());
        assertEquals(Color.rgb(200, 40, 40), got.get(0).rgb);
        File stored = new File(ctx.getDir(HairSwatchManager.CACHE_DIR, Context.MODE_PRIVATE), "9101.txt");
        // The stored line is the ARGB colour in hex, then the pixel count: ffc82828 is opaque
        // 200,40,40, and 200 is the count.
        assertEquals("ffc82828 200", FileUtils.readFileToString(stored, "UTF-8").trim());

        // a stored file is read instead of the images, largest count first
        put(stored.getParentFile(), "9102.txt", "ff102030 5\nff405060 9\n");
        hair.HairStyleId = 9102;
        got = swatches.getHairstyleSwatches(hair);
        assertEquals(9, got.get(0).count);
        assertEquals(0xff102030, got.get(1).rgb);
        // asked again, the kept copy comes in the same order
        assertEquals(9, swatches.getHairstyleSwatches(hair).get(0).count);

        File compare = swatches.getHairstyleComparisonFile(9101);
        // A comparison file: colour lines in the same "hex count" form, then one line holding a
        // single number.
        put(compare.getParentFile(), compare.getName(), "ffc82828 200\nff102030 5\n12.5\n");
        DebugUtils.Triplet t = DebugUtils.getColorComparisonResult(compare);
        // The colour read back as hairInfo's first entry is the one on the second line.
        assertEquals(0xff102030, t.hairInfo.get(0).rgb);
        LinearLayout rows = new LinearLayout(ctx);
        DebugUtils.showTripletsInLinearLayout(rows, t);
        // The first row's third child shows the file's closing number as text.
        assertEquals("12.5", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(2)).getText().toString());
    }

    @Test
    public void exportAssetCopiesItToAFile() throws IOException {
        String path = OpenCVHelper.exportAsset("asset://libs/models/info.plist");
        assertEquals(read(ctx.getAssets().open("libs/models/info.plist")), FileUtils.readFileToString(new File(path), "UTF-8"));
        // An asset that doesn't exist gives null.
        assertNull(OpenCVHelper.exportAsset("asset://libs/none.xml"));
    }

    @Test
    public void viewsInflateAndDraw() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        UpgradeWidget upgrade = new UpgradeWidget(activity);
        upgrade.setImage("libs/promo/star.png");
        // When purchased, the price label reads "Purchased" instead of a price.
        upgrade.setPurchased(true);
        root.addView(upgrade);
        assertEquals("Purchased", ((TextView) upgrade.findViewById(R.id.price)).getText().toString());

        SizeView size = new SizeView(activity);
        // Caps the view at 100 x 50. The height of 50 is what bounds a 400 x 300 image here.
        size.setMaxSize(100, 50);
        root.addView(size, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        AutoFitGPUImageView gpu = new AutoFitGPUImageView(activity, null);
        gpu.setImage(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        size.addView(gpu);
        LinearLayout column = new LinearLayout(activity);
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        ProgressOverlay overlay = new ProgressOverlay(activity);
        // Attached with 0 x 0 params, yet the overlay later matches its parent's size.
        overlay.attachTo(column, new LinearLayout.LayoutParams(0, 0));
        overlay.show(true);
        Bitmap logo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        IOFadeDrawable fade = new IOFadeDrawable(activity.getResources(), logo);
        fade.setBounds(0, 0, 10, 10);
        fade.startAnimating();
        // the wrapped drawable's frames run once each
        int[] frames = {0};
        // Schedules a runnable on the drawable itself for now. Idling the main looper runs it
        // exactly once.
        fade.scheduleDrawable(fade, () -> frames[0]++, android.os.SystemClock.uptimeMillis());
        ShadowLooper.idleMainLooper();
        assertEquals(1, frames[0]);
        // unbounded, the size cap alone limits the view
        assertEquals(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST),
                SizeView.getSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 50));
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        fade.draw(canvas);
        // a fade out ends once: its delegate hears of it a single time
        org.robolectric.util.ReflectionHelpers.setField(fade, "fadeTime", 0.001);
        int[] done = {0};
        fade.delegate = me -> done[0]++;
        fade.fadeOut();
        // Six 5 ms steps, each drawn, run past the end of the fade. The delegate must still be
        // told only once.
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
            fade.draw(canvas);
        }
        assertEquals(1, done[0]);
        // The child keeps the picture's 400:300 shape at the capped height, so width over height
        // is about 4/3.
        assertEquals(4 / 3.0, gpu.getChildAt(0).getWidth() / (double) size.getHeight(), 0.05); // fitted under the cap
        assertEquals(column.getWidth(), overlay.getWidth()); // the overlay fills its parent
        assertEquals(column.getHeight(), overlay.getHeight());
        // a picture of another shape takes its own box on the next layout pass
        gpu.setImage(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        assertEquals(1 / 4.0, gpu.getChildAt(0).getWidth() / (double) gpu.getChildAt(0).getHeight(), 0.05);
    }

    /** The face-point server task hands its delegate the landmarks found in the picture, null for none. */
    @Test
    public void serverFaceDetectAnswersTheLandmarksOfThePicture() throws Exception {
        // Two pictures of different size put the same oval at different pixels, so their landmarks
        // differ.
        Bitmap small = face(300, 400), large = face(600, 500);
        int[] smallAnswer = serverFaceDetect(small);
        // 50 values are 25 points, each stored as x then y.
        assertEquals(50, smallAnswer.length);
        assertArrayEquals(landmarks(small), smallAnswer);
        assertArrayEquals(landmarks(large), serverFaceDetect(large));
        assertFalse(Arrays.equals(smallAnswer, serverFaceDetect(large)));
        // A blank transparent picture has no face, and the delegate gets null.
        assertNull(serverFaceDetect(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Runs the task, waits on get() for the background work, then idles the main looper so the
     * delegate call posted there is made. It asserts exactly one answer.
     */
    static int[] serverFaceDetect(Bitmap picture) throws Exception {
        List<int[]> answers = new ArrayList<int[]>();
        MFServerFaceDetect detect = new MFServerFaceDetect();
        detect.setDelegate((task, points) -> answers.add(points));
        detect.execute(picture).get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** The landmarks that the face landmark detector finds, rounded to pixels. */
    static int[] landmarks(Bitmap picture) throws Exception {
        // get() waits for the detector and returns its result, whose points are flattened below.
        MainFaceDetector detector = new MainFaceDetector(picture, null, true);
        detector.executeOnExecutor(null);
        Vector2D[] points = detector.get().getAllFacePoints();
        // Flattened as x0, y0, x1, y1 and so on, each coordinate rounded to the nearest pixel, the
        // same layout as the server task's answer.
        int[] xy = new int[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = Math.round(points[i].x);
            xy[2 * i + 1] = Math.round(points[i].y);
        }
        return xy;
    }

    static Bitmap face(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.rgb(230, 190, 160));
        // The oval fills the middle third of the picture on both axes.
        new Canvas(bmp).drawOval(new RectF(w / 3f, h / 3f, w * 2 / 3f, h * 2 / 3f), p);
        return bmp;
    }
}
