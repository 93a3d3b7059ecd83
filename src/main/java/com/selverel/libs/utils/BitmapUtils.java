package com.selverel.libs.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.selverel.utils.AppKeys;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding under a pixel cap, resizing, copying and saving of bitmaps. Paths are
 * "asset://relative/path", "file:///absolute/path" or a plain file path.
 */
public class BitmapUtils {
    static final String TAG = BitmapUtils.class.getSimpleName();

    /** Folder under the public pictures folder that photos are saved in. */
    static final String PICTURES_FOLDER = "SelveRel";

    /** A source that can be opened again and again, each time as a new stream. */
    public interface ReopenableStream {
        InputStream reopen() throws IOException;

        static ReopenableStream createReopenable(String path) {
            return BitmapUtils.createReopenable(path);
        }
    }

    public interface OnSaveCompleteListener {
        /** The saved file, or null when saving failed. */
        void onSaveComplete(File path);
    }

    /** Each reopen opens the asset or file at path anew. */
    public static ReopenableStream createReopenable(final String path) {
        return new ReopenableStream() {
            public InputStream reopen() throws IOException {
                if (path.startsWith("asset://")) return AppKeys.getAssetManager().open(path.substring("asset://".length()));
                return new FileInputStream(path.startsWith("file://") ? path.substring("file://".length()) : path);
            }
        };
    }

    /** Decode cap for photos and hair images, in pixels. */
    public static int getDefaultPixelCount() {
        return 1600 * 1200;
    }

    public static int getDefaultMaxPixelCount() {
        return getDefaultPixelCount();
    }

    /** Pixel count of a side x side image. */
    public static int getPixelCountForSize(int side) {
        return side * side;
    }

    public static BitmapFactory.Options decodeBounds(ReopenableStream source) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = source.reopen();
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return opts;
    }

    public static BitmapFactory.Options decodeBounds(String path) throws IOException {
        return decodeBounds(createReopenable(path));
    }

    /**
     * Decodes so that width x height stays within maxPixels (-1: no cap), keeping the aspect
     * ratio. A null config means the decoder's default. Returns null if the data is no image.
     */
    public static Bitmap decode(ReopenableStream source, Bitmap.Config config, boolean mutable, int maxPixels)
            throws IOException {
        BitmapFactory.Options bounds = decodeBounds(source);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (config != null) opts.inPreferredConfig = config;
        opts.inMutable = mutable;
        opts.inSampleSize = 1;
        // Subsample by powers of 2 while the result stays above the cap, then scale down exactly.
        if (maxPixels > 0) {
            while ((long) (bounds.outWidth / (opts.inSampleSize * 2)) * (bounds.outHeight / (opts.inSampleSize * 2)) >= maxPixels) {
                opts.inSampleSize *= 2;
            }
        }
        InputStream in = source.reopen();
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            IOUtils.closeQuietly(in);
        }
        if (bmp == null) return null;
        long pixels = (long) bmp.getWidth() * bmp.getHeight();
        if (maxPixels > 0 && pixels > maxPixels) {
            double scale = Math.sqrt(maxPixels / (double) pixels);
            int w = Math.max(1, (int) (bmp.getWidth() * scale));
            int h = Math.max(1, (int) (bmp.getHeight() * scale));
            bmp = resize(bmp, w, h, null, true);
        }
        if (mutable && !bmp.isMutable()) {
            Bitmap copy = copy(bmp);
            bmp.recycle();
            bmp = copy;
        }
        return bmp;
    }

    public static Bitmap decode(String path, Bitmap.Config config, boolean mutable, int maxPixels) throws IOException {
        return decode(createReopenable(path), config, mutable, maxPixels);
    }

    public static Bitmap decodeFile(File file, Bitmap.Config config, boolean mutable, int maxPixels) throws IOException {
        return decode(file.getPath(), config, mutable, maxPixels);
    }

    /** Immutable decode under maxPixels. */
    public static Bitmap decodeWPC(String path, Bitmap.Config config, int maxPixels) throws IOException {
        return decode(path, config, false, maxPixels);
    }

    /** Decodes an asset (path relative to the assets root) to at most about maxSide x maxSide pixels. */
    public static Bitmap decodeAsset(final AssetManager assets, final String path, Bitmap.Config config, int maxSide)
            throws IOException {
        return decode(new ReopenableStream() {
            public InputStream reopen() throws IOException {
                return assets.open(path);
            }
        }, config, false, getPixelCountForSize(maxSide));
    }

    /** Decode under the default cap (the same size as decodeWPC with it); null on failure. */
    public static Bitmap easyDecode(String path, Bitmap.Config config, boolean mutable) {
        try {
            return decode(path, config, mutable, getDefaultPixelCount());
        } catch (IOException e) {
            Log.w(TAG, "could not decode " + path, e);
            return null;
        }
    }

    public static Bitmap easyDecode(String path, Bitmap.Config config) {
        return easyDecode(path, config, false);
    }

    /** Creates a bitmap, retrying once after a garbage collection when memory runs out. */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            return Bitmap.createBitmap(width, height, config);
        }
    }

    /** Mutable copy with the same size and config. */
    public static Bitmap copy(Bitmap bmp) {
        return bmp.copy(bmp.getConfig(), true);
    }

    /** The bitmap itself if it is mutable ARGB_8888, else such a copy (the input is recycled). */
    public static Bitmap makeMutableRGBA(Bitmap bmp) {
        if (bmp.isMutable() && bmp.getConfig() == Bitmap.Config.ARGB_8888) return bmp;
        Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmp.recycle();
        return copy;
    }

    /** A new width x height bitmap of the scaled source; a null config keeps the source's. */
    public static Bitmap resize(Bitmap src, int width, int height, Bitmap.Config config) {
        Bitmap dst = createBitmap(width, height, config != null ? config : src.getConfig());
        new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return dst;
    }

    /** As resize, recycling the source when recycleSource is set. */
    public static Bitmap resize(Bitmap src, int width, int height, Bitmap.Config config, boolean recycleSource) {
        Bitmap dst = resize(src, width, height, config);
        if (recycleSource) src.recycle();
        return dst;
    }

    /**
     * Saves the bitmap as a JPEG named prefix + time in the public pictures folder's SelveRel
     * folder and reports the file (null for a null bitmap or a failure) to the listener.
     */
    public static void saveToPictures(Activity activity, Bitmap bmp, String prefix, OnSaveCompleteListener listener) {
        File saved = null;
        if (bmp != null) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PICTURES_FOLDER);
            File file = new File(dir, prefix + System.currentTimeMillis() + ".jpg");
            OutputStream out = null;
            try {
                dir.mkdirs();
                out = new FileOutputStream(file);
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)) saved = file;
            } catch (IOException e) {
                Log.w(TAG, "could not save " + file, e);
            } finally {
                IOUtils.closeQuietly(out);
            }
            if (saved != null) {
                MediaScannerConnection.scanFile(activity, new String[]{saved.getPath()}, null, null);
            }
        }
        listener.onSaveComplete(saved);
    }
}
