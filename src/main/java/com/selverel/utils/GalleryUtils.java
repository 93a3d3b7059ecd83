package com.selverel.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selverel.libs.RequestCodes;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Picks an image with the system picker and hands its file path to a listener.
 */
public class GalleryUtils {

    public interface OnFileObtainedListener {
        void OnFileObtained(String fileName);
    }

    final Activity activity;

    public GalleryUtils(Activity activity, OnFileObtainedListener listener) {
        this.activity = activity;
    }

    static int requestCode(Activity activity) {
        return RequestCodes.nextCode(GalleryUtils.class, activity);
    }

    public static void startGalleryIntent(Activity activity, OnFileObtainedListener listener) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode(activity));
    }

    /**
     * Handles the picker's RESULT_OK (other request codes are ignored): the picked image's path,
     * or a copy of it in the cache when it has no path, goes to the listener (null when unreadable).
     */
    public void start(int requestCode, int resultCode, Intent data, OnFileObtainedListener listener) {
        if (requestCode != requestCode(activity)) return;
        Uri uri = data == null ? null : data.getData();
        String path = null;
        if (uri != null) {
            path = FilePaths.pathFromURI(uri);
            if (path == null) {
                File copy = new File(activity.getCacheDir(), "gallery_image");
                try {
                    FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(uri), copy);
                    path = copy.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        listener.OnFileObtained(path);
    }
}
