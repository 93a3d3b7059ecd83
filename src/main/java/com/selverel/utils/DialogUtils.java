/*
 * Each toast and each OK dialog goes through runOnUIThread, so worker threads may call them.
 * askExit builds its dialog directly instead, so it must be called on the UI thread.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selverel.libs.utils.ThreadUtils;

/**
 * Toasts and simple dialogs; callable from any thread (they are shown on the UI thread).
 */
public class DialogUtils {

    static void runOnUIThread(Runnable r) {
        // On the UI thread the work runs at once, so the toast or dialog is shown before the call
        // returns. From any other thread it is posted to the main handler and runs later.
        if (ThreadUtils.isUIThread()) r.run();
        else ThreadUtils.getMainHandler().post(r);
    }

    public static void makeToast(final String msg) {
        runOnUIThread(new Runnable() {
            public void run() {
                // Uses the application context, so no activity is needed for a toast.
                Toast.makeText(AppKeys.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showOk(final Context context, final String msg) {
        runOnUIThread(new Runnable() {
            public void run() {
                // The Context must be able to show a dialog, such as an Activity, and must still
                // be showing when the posted runnable runs. The null listener makes OK simply
                // dismiss the dialog.
                new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static void showOk(final Context context, final int titleRes, final int msgRes) {
        runOnUIThread(new Runnable() {
            public void run() {
                // Title and message are string resource ids, which the builder resolves.
                new AlertDialog.Builder(context).setTitle(titleRes).setMessage(msgRes)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /** Asks whether to exit; yes finishes the activity. */
    public static void askExit(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage("Do you want to exit?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only yes finishes the activity; no has a null listener and just
                        // dismisses the dialog.
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
}
