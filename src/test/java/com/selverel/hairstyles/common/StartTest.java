/*
 * Checks that AppStart.start brings HairActivity to the main state with the first asset model
 * selected and its photo loaded into the renderer.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesTheMainScreenWithTheFirstModel() throws Exception {
        HairActivity activity = AppStart.start();

        assertEquals(HairActivity.ViewState.main, activity.state);
        assertEquals("asset://libs/models/model1.jpg", activity.selectedModel.fileName);
        // the renderer holds the model's photo: the face sits in its middle, not the background
        Bitmap before = activity.getBeforeBitmap();
        // A corner pixel equal to the centre pixel would mean a flat picture with no face drawn
        // over the background.
        assertNotEquals(before.getPixel(2, 2), before.getPixel(before.getWidth() / 2, before.getHeight() / 2));
    }
}
