/*
 * Exercises single widgets built outside the activity: BarMenu, DotView with its Curve, WheelMenu,
 * ItemDisplay, BitmapPaintView and HairStyleView. Unlike ShareTest.drag, drag here dispatches
 * straight to the view in its own coordinates with zero event times and never idles the looper, so
 * only handling done during dispatch is observed. pt builds Vectord2D points, and pathBounds draws
 * a curve and then reads its private path field by reflection. centre maps an item's middle
 * through its matrix, and differing counts unequal pixels in two bitmaps.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.*;
import android.view.*;

import com.selverel.data.*;
import com.selverel.hairstyles.common.libs.widget.Curve;
import com.selverel.hairstyles.common.libs.widget.DotView;
import com.selverel.libs.drawable.ItemDisplay;
import com.selverel.libs.widget.*;
import com.selverel.makeup.base.widgets.wheelmenu.*;
import com.selverel.math.Vector2D;
import com.selverel.math.Vectord2D;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The main screen's widgets under a person's presses and drags; the hair renderer view. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The application context, shared by every widget built here.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    /** One finger from (x0, y0) to (x1, y1): down, move halfway, move, up. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // Fractions of the way for each event; the last move and the up land on the end point.
        // E.g. (74,26) to (94,41) gives (74,26), (84,33.5), (94,41), (94,41).
        float[] t = {0, 0.5f, 1, 1};
        int[] action = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action[i], x0 + t[i] * (x1 - x0), y0 + t[i] * (y1 - y0), 0));
    }

    static Vectord2D pt(double x, double y) {
        Vectord2D p = new Vectord2D();
        p.set(x, y);
        return p;
    }

    @Test
    public void barMenuPressReachesDelegateOnlyForEnabledItems() throws Exception {
        BarMenu bar = new BarMenu(ctx, null);
        List<Object> pressed = new ArrayList<Object>();
        // Records the id of each item whose press reaches the delegate.
        bar.delegate = (menu, button, id) -> pressed.add(id);
        bar.addItem("asset://libs/barmenu/adjust.png", "Adjust", "adjust");
        bar.addItem("asset://libs/barmenu/clear.png", "Clear", "clear");
        bar.rowReady();
        // The disabled item is looked up by its id.
        bar.setItemEnabled(bar.getIndex("clear"), false);
        bar.getChildAt(0).performClick();
        bar.getChildAt(1).performClick();
        // Only the enabled item's id was recorded.
        assertEquals(Arrays.asList("adjust"), pressed);
    }

    @Test
    public void oneFingerDragMovesTheDotOfTheCurve() {
        DotView dots = new DotView(ctx);
        dots.addCurve(new Vectord2D[] {pt(50, 50), pt(150, 50), pt(100, 150)}, 0, 3, false);
        dots.setContentSize(400, 400);
        // The 400×400 content is scaled by 0.5, so point 1 at (150,50) shows at (75,25), and the
        // finger at (74,26) picks it. A 20, 15 screen move becomes 40, 30 in content, giving
        // (190,80).
        dots.layout(0, 0, 200, 200); // content shown at half size
        drag(dots, 74, 26, 94, 41);
        Vectord2D[] p = dots.getPoints(0);
        assertEquals(190, p[1].x, 0.5);
        assertEquals(80, p[1].y, 0.5);
        // The other points stay where they were.
        assertEquals(50, p[0].x, 0);
        assertEquals(150, p[2].y, 0);
    }

    static RectF pathBounds(DotView dots, Curve curve) {
        // drawCurve runs first so the path holds the curve as drawn; the exact bounds are then
        // computed from it.
        dots.drawCurve(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)), curve);
        RectF b = new RectF();
        ((Path) org.robolectric.util.ReflectionHelpers.getField(curve, "path")).computeBounds(b, true);
        return b;
    }

    @Test
    public void closedCurveRunsBackToItsFirstPointThroughItsOwnControls() {
        DotView dots = new DotView(ctx);
        dots.addCurve(new Vectord2D[] {pt(100, 100), pt(200, 100), pt(150, 200)}, 0, 3, true);
        Curve curve = dots.curves.get(0);
        RectF b = pathBounds(dots, curve);
        // The closed triangle's smoothed outline stays within 50 of the points' own box.
        assertTrue(b.left > 50 && b.top > 50 && b.right < 250 && b.bottom < 250);
        // the closing segment's two controls (the last two) pull it down
        Vector2D[] controls = new Vector2D[6];
        for (int i = 0; i < 6; i++)
            controls[i] = new Vector2D(150, i < 4 ? 150 : 390);
        curve.updateControlPoints(controls, 0, 6);
        // With the closing segment's controls at y 390, the path's bottom must reach 390.
        assertEquals(390, pathBounds(dots, curve).bottom, 0.5);
    }

    @Test
    public void wheelKeepsTheArcsOfALoadedStateAndOfItsImage() {
        WheelMenu narrow = new WheelMenu(ctx);
        // The narrow wheel only supplies a saved state with an arc length of π/10.
        narrow.setArcLength(Math.PI / 10);
        ArcDrawable[] items = new ArcDrawable[5];
        for (int i = 0; i < 5; i++)
            items[i] = new ArcDrawable();
        WheelMenu wheel = new WheelMenu(ctx);
        wheel.setDrawableOptions(items, null);
        wheel.layout(0, 0, 200, 200);
        wheel.loadState(narrow.saveState());
        // After loading, item 1 starts one loaded arc length, π/10, after π.
        assertEquals(Math.PI + Math.PI / 10, items[1].getArcBounds().angleStart, 1e-6);

        // the one image of a wheel fills the whole quarter
        StaticTextDrawable all = new StaticTextDrawable();
        WheelMenu image = new WheelMenu(ctx);
        image.setImageOption(all);
        image.layout(0, 0, 200, 200);
        // A lone image option spans π to 1.5π, a quarter turn.
        assertEquals(Math.PI, all.getArcBounds().angleStart, 1e-6);
        assertEquals(1.5 * Math.PI, all.getArcBounds().angleEnd, 1e-6);
    }

    static float[] centre(ItemDisplay items, int i) {
        Matrix m = new Matrix();
        items.getItem(i).getMatrix(m);
        // The middle of each bitmap in its own pixels: 20,20 for the 40×40 item 0 and 5,5 for the
        // 10×10 item 1, mapped to host coordinates.
        float[] c = {i == 0 ? 20 : 5, i == 0 ? 20 : 5};
        m.mapPoints(c);
        return c;
    }

    @Test
    public void itemDisplayItemFollowsADragAndLeavingTellsItsPosition() {
        ItemDisplay items = new ItemDisplay(ctx.getResources());
        // An identity matrix makes item and host coordinates equal within the 200×200 area.
        items.setMatrix(new Matrix());
        items.setSuperDimensions(200, 200);
        items.setAllowMovement(true);
        items.addItem(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        items.addItem(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        int[] removed = {-1};
        items.setOnItemRemovedListener((d, pos) -> removed[0] = pos);
        View host = new View(ctx);
        // The host hands its touches to the item display.
        host.setOnTouchListener(items);
        host.layout(0, 0, 200, 200);
        // both items sit in the middle: the top one (index 1) is taken
        drag(host, 100, 100, 130, 110);
        // Item 1's centre follows the 30, 10 drag to (130,110) while item 0 stays at 100.
        assertEquals(130, centre(items, 1)[0], 0.5);
        assertEquals(110, centre(items, 1)[1], 0.5);
        assertEquals(100, centre(items, 0)[0], 0.5);
        assertEquals(-1, removed[0]);
        // Dragging to x 330, past the 200-wide area, removes the item, reports its position 1 and
        // leaves one item.
        drag(host, 130, 110, 330, 110);
        assertEquals(1, removed[0]);
        assertEquals(1, items.getItemCount());
    }

    @Test
    public void paintingChangesTheBitmapAndEraseClearsIt() {
        BitmapPaintView paint = new BitmapPaintView(ctx, null);
        paint.allocate(100, 100);
        paint.layout(0, 0, 100, 100);
        // A 10 px red brush along y = 50 colours (50,50) and leaves (50,20), 30 px away,
        // transparent.
        paint.setBrushSize(10);
        paint.setBrushColor(Color.RED);
        drag(paint, 10, 50, 90, 50);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        paint.drawBitmap(new Canvas(out));
        assertEquals(Color.RED, out.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, out.getPixel(50, 20));
        paint.setErase(true);
        drag(paint, 10, 50, 90, 50);
        // out is cleared first, so only the painted bitmap shows, and the erased stroke must have
        // alpha 0.
        out.eraseColor(Color.TRANSPARENT);
        paint.drawBitmap(new Canvas(out));
        assertEquals(0, Color.alpha(out.getPixel(50, 50)));
    }

    /**
     * b must be at least as large as a.
     */
    static int differing(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    @Test
    public void hairStyleViewRendersThePhotoAndTheHairOverIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HairStyleView view = new HairStyleView(activity);
        activity.setContentView(view);
        // HairManager takes null here, and asking for updates is turned off.
        HairManager hairs = new HairManager(null);
        hairs.getHairstylesManager().setAskForUpdate(false);

        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A blue photo with a yellow square from (100,150) to (200,250) in its middle.
        photo.eraseColor(Color.rgb(30, 90, 200));
        Paint yellow = new Paint();
        yellow.setColor(Color.YELLOW);
        new Canvas(photo).drawRect(100, 150, 200, 250, yellow);
        Model model = new Model();
        model.bmp = photo;
        model.defaultPoints(photo);
        view.setModel(model);
        // Polls up to 100 times until the view reports the photo's 300 width and the hairstyles
        // have loaded.
        for (int i = 0; i < 100 && (view.bitmapWidth != 300 || !hairs.getHairstylesManager().isLoaded()); i++)
            AppStart.run(100);

        Bitmap before = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Bitmap after = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        view.renderBefore(before);
        view.renderAfter(after);
        // With no hair set, both renders equal the photo pixel for pixel.
        assertEquals(0, differing(photo, before));
        assertEquals(0, differing(photo, after));

        view.setHair(hairs, hairs.getHairstylesData().get(0), null);
        view.renderAfter(after);
        view.renderBefore(before);
        // Setting a hairstyle leaves the before render unchanged.
        assertEquals(0, differing(photo, before));
        // the hair covers a good part of the photo around the face, not all of it
        int hair = differing(photo, after);
        // The after render must differ from the photo in between 10000 and 100000 of its 120000
        // pixels.
        assertTrue(hair > 10000 && hair < 100000);
    }
}
