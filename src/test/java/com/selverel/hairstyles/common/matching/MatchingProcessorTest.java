/*
 * Checks that MatchingProcessor picks, from the HairstylesManager it gets through mDelegate, the
 * hairstyle whose length sectors and end points match a hair mask, and that it reports the user's
 * hair colour. style builds HairstylesData with the given sectors, one end point used for both
 * sides and a fixed mean colour. The fitting values are measured from the mask itself with
 * MatchingUtils. Two rivals are made from them: one with half the sectors and half the end point,
 * one with 40 added to each sector and an end point of 99.
 */
package com.selverel.hairstyles.common.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selverel.gpu.model.HairHistogramData;
import com.selverel.makeup.base.data.FacePoints;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.makeup.base.data.HairstylesManager;
import com.selverel.math.MFRect;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchingProcessorTest {

    static HairstylesData style(int[] sectors, float end) {
        HairstylesData s = new HairstylesData();
        s.sectors = sectors;
        s.endpoints = new float[] { end, end };
        s.meanRGB = Color.rgb(120, 60, 40);
        return s;
    }

    @Test
    public void picksTheHairstyleWhoseSectorsAndEndPointsFitTheMask() {
        // a mask like a hairstyle's: hair around and above the face, down the sides
        int hair = Color.rgb(120, 60, 40);
        // The mask is a white oval of hair with a black face oval and neck strip cut out. The
        // photo has skin colour, with the hair colour filling the same oval.
        Bitmap mask = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
        Bitmap photo = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
        Canvas m = new Canvas(mask), p = new Canvas(photo);
        m.drawColor(Color.BLACK);
        p.drawColor(Color.rgb(230, 190, 160));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        m.drawOval(new RectF(20, 10, 180, 210), paint);
        paint.setColor(hair);
        p.drawOval(new RectF(20, 10, 180, 210), paint);
        paint.setColor(Color.BLACK);
        m.drawOval(new RectF(50, 55, 150, 200), paint);
        m.drawRect(70, 120, 130, 260, paint);

        // The face box matches the cut-out oval, so the default eyes, brows and lips fall inside
        // it.
        MFRect face = new MFRect();
        face.x = 50;
        face.y = 55;
        face.width = 100;
        face.height = 145;
        FacePoints points = new FacePoints();
        points.setDefaultEye(face, true);
        points.setDefaultEye(face, false);
        points.setDefaultBrow(true);
        points.setDefaultBrow(false);
        points.setDefaultOuterLip(face);

        // what fits: the mask's own sectors and end points (both sides alike)
        int[] sectors = new int[100];
        // The hair length is measured in 100 sectors.
        MatchingUtils.jniGetHairLengthSectors(mask, sectors, 100);
        RectF inner = new RectF();
        points.getFaceBox(inner);
        // The left end point's y is scaled to 0..100 of the 260-pixel height; e.g. y 130 gives 50.
        float end = 100f * MatchingUtils.getLeftEndPoint(mask, photo, (int) inner.left).y / 260;
        int[] shorter = new int[100];
        int[] longer = new int[100];
        for (int i = 0; i < 100; i++) {
            shorter[i] = sectors[i] / 2;
            longer[i] = sectors[i] + 40;
        }
        final HairstylesManager manager = new HairstylesManager();
        // The candidates are ordered shorter, fitting, longer, so index 1 is expected.
        manager.mHairstylesData.addAll(Arrays.asList(style(shorter, end / 2), style(sectors, end),
                style(longer, 99)));

        MatchingProcessor processor = new MatchingProcessor(points);
        processor.setMaskAndUserImage(mask, photo);
        processor.mDelegate = () -> manager;

        assertSame(manager.mHairstylesData.get(1), processor.getMatchingHairstyle());
        // the user's hair colour, top and bottom half, for the colorizer
        HairHistogramData[] colour = processor.getUserColorData();
        assertEquals(2, colour.length);
        for (HairHistogramData h : colour) {
            assertTrue(h.totalPixels > 0);
            assertEquals(hair, Color.rgb(h.meanR, h.meanG, h.meanB));
        }
    }
}
