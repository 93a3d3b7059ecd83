package com.selverel.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * App file locations and file copying. Asset paths are given as "asset://relative/path".
 */
public class FilePaths {
    static final String ASSET = "asset://";

    public static Context getContext() {
        return AppKeys.getContext();
    }

    /** Base directory for app data (app-private storage). */
    public static File getDefaultSaveDirectory() {
        return getContext().getFilesDir();
    }

    /** A file on external storage, e.g. for the camera app to write into. */
    public static File getFile(String name) {
        return new File(getContext().getExternalFilesDir(null), name);
    }

    /**
     * N for the next "keyword_N" file in dir (extensions ignored): 1 when there is none, else the
     * highest N plus one.
     */
    public static int getNextAvailableFilenameSuffix(File dir, String keyword) {
        int max = 0;
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                String base = FilenameUtils.removeExtension(name);
                if (base.matches(Pattern.quote(keyword) + "_\\d+")) {
                    max = Math.max(max, Integer.parseInt(base.substring(keyword.length() + 1)));
                }
            }
        }
        return max + 1;
    }

    /** "keyword_N" without extension, for the next free N. */
    public static String getNextAvailableFilename(File dir, String keyword) {
        return keyword + "_" + getNextAvailableFilenameSuffix(dir, keyword);
    }

    /** Copies an asset to dst; on failure no dst is left behind. */
    public static boolean copyAssetToFile(String asset, File dst) {
        InputStream in = null;
        try {
            in = getContext().getAssets().open(stripAsset(asset));
            FileUtils.copyInputStreamToFile(in, dst);
            return true;
        } catch (IOException e) {
            FileUtils.deleteQuietly(dst);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /** Recursive copy of an asset folder into dst. */
    public static boolean copyAssetDirToDir(String assetDir, File dst) {
        AssetManager assets = getContext().getAssets();
        String path = stripAsset(assetDir);
        try {
            String[] children = assets.list(path);
            if (children == null || children.length == 0) {
                return copyAssetToFile(path, dst);
            }
            if (!dst.isDirectory() && !dst.mkdirs()) return false;
            for (String child : children) {
                if (!copyAssetDirToDir(path + "/" + child, new File(dst, child))) return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyDirToDir(File src, File dst) {
        try {
            FileUtils.copyDirectory(src, dst);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes what dir holds, keeping dir. */
    public static boolean deleteDirContents(File dir) {
        try {
            FileUtils.cleanDirectory(dir);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes dir and everything in it. */
    public static boolean deleteDir(File dir) {
        return FileUtils.deleteQuietly(dir);
    }

    /** Last path component, extension kept. */
    public static String getBaseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** "123", "txt" gives "123.txt"; an existing extension is replaced. */
    public static String setExtension(String name, String ext) {
        return FilenameUtils.removeExtension(name) + "." + ext;
    }

    /** Filesystem path of a file:// or MediaStore content:// Uri, or null. */
    public static String pathFromURI(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String[] column = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContext().getContentResolver().query(uri, column, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column[0])) : null;
        } finally {
            cursor.close();
        }
    }

    static String stripAsset(String path) {
        return path.startsWith(ASSET) ? path.substring(ASSET.length()) : path;
    }
}
