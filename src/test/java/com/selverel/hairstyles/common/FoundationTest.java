/*
 * Checks the pieces HairActivity builds on, each test on its own under Robolectric: a plist model
 * entry, bitmap decoding under a pixel cap, signal dispatch, hairstyles JSON parsing, the camera
 * helper's request code and the model picker. No state is shared. Each test builds its input in
 * memory, in the cache directory or as a fresh activity.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selverel.data.Model;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.activities.ModelPickerActivity;
import com.selverel.libs.data.PListParser;
import com.selverel.libs.signal.*;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.data.*;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** What the app rests on: plist models, capped decoding, signals, the hairstyles JSON, request codes, the model picker. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    @SuppressWarnings("unchecked")
    public void modelEntryOfInfoPlistReadIntoModel() {
        // The plist is an outer array holding one entry: a file name, a face box of four numbers
        // and then six point strings.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\""
                + " \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<array>\n <array>\n"
                + "  <string>m.jpg</string>\n  <string>10,20,30,40</string>\n";
        // Point i is written as "{i, i + 0.5}", so point 5 reads {5, 5.5}, as the assertions below
        // expect.
        for (int i = 0; i < 6; i++)
            plist += "  <string>{" + i + ", " + (i + 0.5) + "}</string>\n";
        plist += " </array>\n</array>\n</plist>\n";
        // simplifyRecursive turns the parsed tree into plain lists, which is the form
        // Model.readFrom takes.
        ArrayList<Object> list = PListParser.simplifyRecursive(PListParser.parse(new ByteArrayInputStream(plist.getBytes())));
        Model model = new Model();
        model.readFrom((ArrayList<Object>) list.get(0));
        // A bare file name gets the asset models prefix.
        assertEquals("asset://libs/models/m.jpg", model.fileName);
        // In the box "10,20,30,40" the fourth number, 40, is the height.
        assertEquals(40, model.faceBox.height, 0);
        assertEquals(5, model.points[5].x, 0);
        assertEquals(5.5, model.points[5].y, 0);
    }

    @Test
    public void assetAndFilePathsDecodeUnderAPixelCap() throws Exception {
        // The cap is 20000 pixels. The result must stay at or under the cap, but above 15000, so
        // the decode shrinks no more than needed and keeps the 3:4 ratio.
        Bitmap asset = BitmapUtils.decode("asset://libs/models/model1.jpg", Bitmap.Config.ARGB_8888, false, 20000);
        assertTrue(asset.getWidth() * asset.getHeight() <= 20000);
        assertTrue(asset.getWidth() * asset.getHeight() > 15000);
        assertEquals(0.75, asset.getWidth() / (double) asset.getHeight(), 0.01);

        // A 300x300 PNG is written to the cache so that file paths can be decoded too.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "square.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 300x300 is 90000 pixels, which is over the cap of 10000. A width of 100 gives 100x100 =
        // 10000, and the true flag asks for a mutable bitmap.
        Bitmap capped = BitmapUtils.decode("file://" + file.getPath(), Bitmap.Config.ARGB_8888, true, 10000);
        assertEquals(100, capped.getWidth());
        assertTrue(capped.isMutable());
        // A path without a scheme, a null config and a cap of -1 decode at the full 300 pixels.
        assertEquals(300, BitmapUtils.decode(file.getPath(), null, false, -1).getHeight());
    }

    @Test
    public void aSignalReachesEachRegisteredListenerOnce() {
        ActivityController<SignalActivity> controller = Robolectric.buildActivity(SignalActivity.class).create();
        List<String> got = new ArrayList<String>();
        SignalManager.SignalListener a = (who, name, params) -> got.add("a " + name);
        SignalManager.SignalListener b = (who, name, params) -> got.add("b " + name);
        SignalManager signals = controller.get().getSignals();
        // Listener a is registered twice. The expected list holds it once and keeps the order of
        // registration.
        signals.registerAll(a);
        signals.registerAll(a);
        signals.registerAll(b);
        // start() and resume() run after the listeners are registered, and the expected list shows
        // that only onResume reached them.
        controller.start().resume();
        assertEquals(Arrays.asList("a onResume", "b onResume"), got);
    }

    @Test
    public void hairstylesJsonReadIntoHairstylesData() {
        // The two points are listed out of name order, with pt2 first, and the histogram has
        // spaces at both ends.
        String json = "[{\"HairStyleId\": 6, \"name\": \"Bob\", \"lastModified\": 1200, \"category\": \"Medium\","
                + " \"color\": \"Red\", \"histogram\": \" 1 2 3 \", \"points\": [{\"name\": \"pt2\", \"x\": 5, \"y\": 6,"
                + " \"version\": \"2\"}, {\"name\": \"pt1\", \"x\": 1.5, \"y\": 2}], \"leftBottom\": 40, \"rightBottom\": 45,"
                + " \"meanB\": 10, \"meanG\": 20, \"meanR\": 30, \"sectors\": \"7 8 9\"}]";
        HairstylesManager manager = new HairstylesManager();
        assertTrue(manager.loadDataFromJSONStr(json));
        HairstylesData hair = manager.getHairstylesData(6);
        assertEquals(HairstylesData.HairSizeEnum.mediumSize, hair.category);
        assertEquals(HairstylesData.HairColorEnum.red, hair.color);
        // isPremium comes out true even though the JSON has no such field.
        assertTrue(hair.isPremium);
        assertArrayEquals(new int[] {1, 2, 3}, hair.histogram);
        // points[0] is pt1 and points[1] is pt2, so the points are ordered by name and not by
        // their place in the JSON.
        assertEquals(1.5, hair.points[0].x, 0);
        assertEquals(6, hair.points[1].y, 0);
        assertArrayEquals(new int[] {7, 8, 9}, hair.sectors);
        // meanR, meanG and meanB are combined into one colour, rgb(30, 20, 10).
        assertEquals(android.graphics.Color.rgb(30, 20, 10), hair.meanRGB);
        assertEquals("alpha_6.jpg", hair.alpha);
        // An entry with nothing but an id makes the load return false.
        assertFalse(manager.loadDataFromJSONStr("[{\"HairStyleId\": 1}]"));
    }

    @Test
    public void aNewCameraHelperOnTheSameHostGetsTheSameRequestCode() {
        Activity host = Robolectric.buildActivity(Activity.class).get();
        // Two helpers created on the same host activity get the same TAKE_PICTURE code.
        assertEquals(new PhoneCameraHelper(host).TAKE_PICTURE, new PhoneCameraHelper(host).TAKE_PICTURE);
    }

    @Test
    public void modelPickerReturnsTheTappedModel() {
        ModelPickerActivity picker = Robolectric.buildActivity(ModelPickerActivity.class).setup().get();
        // The grid is the first child of the content view.
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("public_model://1", shadowOf(picker).getResultIntent().getData().toString());
        assertTrue(picker.isFinishing());
    }
}
