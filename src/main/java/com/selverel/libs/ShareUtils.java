/*
 * Sends an image file to other apps through a system chooser; both public methods build one
 * ACTION_SEND intent with imageIntent, and shareEmail adds subject and body text before the
 * chooser opens.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a saved image to other apps (ACTION_SEND through a chooser).
 */
public class ShareUtils {

    public static void shareImage(Activity activity, File image) {
        activity.startActivity(Intent.createChooser(imageIntent(image), "Share"));
    }

    public static void shareEmail(Activity activity, File image, String subject, String body) {
        Intent intent = imageIntent(image);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, "Email"));
    }

    static Intent imageIntent(File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The image travels as a file Uri of the given path, so the receiving app reads the file
        // itself.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        return intent;
    }
}
