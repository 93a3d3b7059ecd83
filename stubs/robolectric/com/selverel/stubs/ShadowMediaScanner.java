// Stand-in for the device's media scanner behind android.provider.MediaStore (Robolectric shadow,
// on top of Robolectric's ShadowMediaStore; the host has no media provider). Android scans a
// file:// Uri handed to another app (e.g. the camera's EXTRA_OUTPUT) into its media Uri; here a
// scanned file's Uri is its own file:// Uri.
package com.selverel.stubs;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(MediaStore.class)
public class ShadowMediaScanner extends ShadowMediaStore {

    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
