/*
 * Covers the upgrade store, purchases, the back key and re-creation of HairActivity under
 * Robolectric. Taps reuse ShareTest.drag, while dialogMessage and click read and press the latest
 * alert dialog, with click then calling AppStart.run(100). Application.appStore is static; one
 * test swaps in a store that reports every SKU as purchased and restores the original in finally,
 * so the other tests see an unpaid store. ready drives an activity until mActivityReady is set,
 * which the re-creation test needs before it reads state.
 */
package com.selverel.hairstyles.common;

import static com.selverel.hairstyles.common.ShareTest.drag;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.hairstyles.common.libs.widget.UpgradeWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class StoreAndBackTest {

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void click(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppStart.run(100);
    }

    @Test
    public void ribbonUpperLeftOpensTheStoreWhichAnswersUnpaid() throws Exception {
        HairActivity a = AppStart.start();
        // A tap low on the right of the ribbon starts nothing; only the upper-left tap opens
        // UpgradeActivity.
        drag(a.upgradeBtn, 0.8f, 0.6f, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        drag(a.upgradeBtn, 0.2f, 0.3f, 0);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), store.getComponent().getClassName());

        // The store is built from the very intent the ribbon started.
        UpgradeActivity up = Robolectric.buildActivity(UpgradeActivity.class, store).setup().get();
        // The rows sit two levels below the content view.
        ViewGroup list = (ViewGroup) ((ViewGroup) up.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        UpgradeWidget row = null;
        int rows = 0;
        // rows++ == 0 holds only for the first UpgradeWidget, so row keeps the first while rows
        // counts them all.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof UpgradeWidget && rows++ == 0)
                row = (UpgradeWidget) list.getChildAt(i);
        assertEquals(7, rows);
        drag(row, 0.5f, 0.5f, 0);
        // Tapping a row in this environment shows the failure dialog and leaves the SKU unowned.
        assertEquals("The purchase could not be completed.", dialogMessage());
        assertFalse(UpgradeActivity.hasFeature(row.sku));
    }

    @Test
    public void aRecordedPurchaseDropsRibbonAdAndStarsOnResume() throws Exception {
        HairActivity a = AppStart.start();
        assertTrue(a.hairChooserView.hasStars);
        Application.AppStore unpaid = Application.appStore;
        // Every SKU now reads as purchased.
        Application.appStore = new Application.AppStore() {
            public boolean hasPurchased(String sku) {
                return true;
            }
        };
        try {
            // Calling onResume directly makes the activity re-read purchases and hide the ribbon,
            // the ad and the stars.
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
            assertEquals(View.GONE, a.upgradeBtn.getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
            assertFalse(a.hairChooserView.hasStars);
        } finally {
            // Restored even when an assertion fails, since the static store would otherwise leak
            // into other tests.
            Application.appStore = unpaid;
        }
    }

    @Test
    public void backClosesTheDrawerReturnsToMainAndAsksBeforeExit() throws Exception {
        // An activity that is only set up, without AppStart.start, ignores Back.
        HairActivity early = Robolectric.buildActivity(HairActivity.class).setup().get();
        early.onBackPressed();
        assertFalse(early.isFinishing());

        HairActivity a = AppStart.start();
        // A full menu key press, down then up, opens the drawer.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(a.mModiPageDrawer.isDrawerOpen());
        // With the drawer open, Back only closes it.
        a.onBackPressed();
        assertFalse(a.mModiPageDrawer.isDrawerOpen());

        a.finalizePressed();
        // From share, Back goes to main without any dialog.
        a.onBackPressed();
        assertEquals(HairActivity.ViewState.main, a.state);
        assertNull(ShadowDialog.getLatestDialog());

        // On main, Back asks first: the negative button keeps the activity, the positive one
        // finishes it.
        a.onBackPressed();
        assertEquals("Do you want to exit?", dialogMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /**
     * Polls up to 100 times with AppStart.run(100) for mActivityReady, then runs 500 more. If the
     * flag never sets, it still returns, and the caller's assertions fail.
     */
    static HairActivity ready(HairActivity a) throws Exception {
        AppStart.screenshot(a); // the logo's first draw starts init()
        for (int i = 0; i < 100 && !a.mActivityReady; i++)
            AppStart.run(100);
        AppStart.run(500);
        return a;
    }

    @Test
    public void aReCreatedActivityRestoresItsStateAndReplaysThePhotoResult() throws Exception {
        // The package manager is made to report a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // re-created before init() has run, it starts afresh
        ActivityController<HairActivity> early = Robolectric.buildActivity(HairActivity.class).setup();
        // Re-created early, the activity comes up in main.
        assertEquals(HairActivity.ViewState.main, ready(early.recreate().get()).state);

        ActivityController<HairActivity> c = Robolectric.buildActivity(HairActivity.class).setup();
        // A finalized activity re-created keeps its share state and shows the share tab.
        ready(c.get()).finalizePressed();
        c.recreate();
        HairActivity b = ready(c.get());
        assertEquals(HairActivity.ViewState.share, b.state);
        assertTrue(b.shareTab.isShown());

        // New Photo, Model: the picker is asked for a photo, and the activity is re-created
        b.onBackPressed();
        b.newPhotoPressed();
        // Picks the first item of the new-photo dialog and keeps the picker request so its code
        // can be replayed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult picker = shadowOf(b).getNextStartedActivityForResult();
        // The result is delivered to the re-created instance, not to the one that asked.
        c.recreate();
        // the picker's answer arrives before init() has run
        shadowOf(c.get()).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("public_model://1")));
        assertEquals("asset://libs/models/model2.jpg", ready(c.get()).selectedModel.fileName);
    }

    @Test
    public void promoteFeatureShowsThePromptForAnUnownedSkuOnly() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A null SKU returns false and shows no dialog.
        assertFalse(UpgradeActivity.promoteFeature(a, null));
        assertNull(ShadowDialog.getLatestDialog());
        // The mirror SKU is unowned under the default store, so the prompt shows, and its positive
        // button opens UpgradeActivity.
        assertTrue(UpgradeActivity.promoteFeature(a, UpgradeActivity.SKU.mirror));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
