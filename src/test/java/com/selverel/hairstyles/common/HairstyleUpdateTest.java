/*
 * Runs HairActivity against a local HairstyleServer and checks the offer of new hairstyles, the
 * download with its progress bar, and the two ways the update fails. Before each test, the server
 * starts and JSONLoader.mainServer is pointed at it. After each test, the saved value goes back
 * and the server stops, because the static field outlives a single test. awaitDialog polls the
 * latest AlertDialog while it runs the looper, because the download works off the main thread.
 */
package com.selverel.hairstyles.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.selverel.makeup.base.data.HairstylesManager;
import com.selverel.makeup.base.data.JSONLoader;
import com.sun.net.httpserver.HttpServer;

import hairserver.HairstyleServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** New hairstyles from the server stand-in: the offer, the download and the next start. */
@RunWith(RobolectricTestRunner.class)
public class HairstyleUpdateTest {

    HairstyleServer server;
    String shippedServer;

    @Before
    public void startServer() throws Exception {
        // The first folder holds the shipped hairstyles and the second holds the data the server
        // sends.
        server = new HairstyleServer(new File("src/main/assets/libs/Database/hairstyles"), new File("stubs/server/data"));
        // Port 0 lets the system pick a free port, and getBaseUrl carries that port.
        server.start(0);
        // JSONLoader reads selverel.mainServer once, when the sandbox first loads it
        shippedServer = JSONLoader.mainServer;
        ReflectionHelpers.setStaticField(JSONLoader.class, "mainServer", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        ReflectionHelpers.setStaticField(JSONLoader.class, "mainServer", shippedServer);
        server.stop();
    }

    /** Runs the app until a dialog whose message starts with the text is showing. */
    static AlertDialog awaitDialog(String text) throws Exception {
        // There are at most 300 rounds. Each has a 20 ms real sleep for the worker threads plus 50
        // ms of looper time, so about 15 s of looper time in all.
        for (int i = 0; i < 300; i++) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into text, so a dialog without a message is
            // skipped instead of throwing.
            if (d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(text))
                return d;
            Thread.sleep(20);
            AppStart.run(50);
        }
        throw new AssertionError("no dialog: " + text);
    }

    static AlertDialog offer() throws Exception {
        return awaitDialog("There are 6 new celebrity hairstyles available for download.");
    }

    @Test
    public void yesDownloadsTheNewHairstylesForTheNextStart() throws Exception {
        HairActivity a = AppStart.start();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.run(50);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        // Progress at 12 or more but under 100 means the download has started and has not
        // finished.
        assertTrue(a.progressBar.getProgress() >= 12 && a.progressBar.getProgress() < 100);
        awaitDialog(a.getString(R.string.dialogok_update_success_message));
        assertEquals(100, a.progressBar.getProgress());
        assertEquals(View.GONE, a.progressBar.getVisibility());

        HairActivity next = AppStart.start();
        // Twelve hair views means the next start loads the six new styles as well as the shipped
        // ones.
        assertEquals(12, next.hairChooserView.hairHelper.hairViews.size());
        HairstylesManager hairstyles = next.getHairstylesManager();
        File folder = new File(hairstyles.getLoadDetails().getFromDirectoryPath());
        // The next start loads from subfolder "0" of the item directory.
        assertEquals(new File(hairstyles.getItemDirectory(), "0"), folder);
        assertTrue(new File(folder, "images/thumb_106.jpg").isFile());
    }

    @Test
    public void serverDownDuringTheUpdateEndsInTheFailureDialog() throws Exception {
        HairActivity a = AppStart.start();
        AlertDialog offer = offer();
        // The server stops after the offer but before Yes, so the download itself fails.
        server.stop();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(a.getString(R.string.dialogok_update_failure_message));
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void hairstyleListThatCannotBeFetchedEndsInTheFailureDialog() throws Exception {
        HairActivity a = AppStart.start();
        AlertDialog offer = offer();
        // the images are still served, the list of all hairstyles is not
        HttpServer http = ReflectionHelpers.getField(server, "server");
        http.removeContext(HairstyleServer.BASE_PATH + "/syncHairstyles");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(a.getString(R.string.dialogok_update_failure_message));
    }
}
