/*
 * Supplies a grid with square ImageViews, one per path, and decodes each image only when its cell
 * is first shown. The bitmap is then cached by position for later calls. Decoding opens the image
 * twice through HairPackage.openStream: once for its bounds only, and once with a sample size
 * picked from those bounds. The paths are fixed at construction, and the cache array has the same
 * length.
 */
package com.selverel.libs.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selverel.data.HairPackage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Grid adapter showing one square thumbnail per image path ("asset://..." or a file path).
 */
public class AssetImageAdapter extends BaseAdapter {
    static final String TAG = AssetImageAdapter.class.getSimpleName();
    static final int THUMB_SIZE = 256;

    Context context;
    String[] paths;
    Bitmap[] thumbs;

    public AssetImageAdapter(Context context, String[] paths) {
        this.context = context;
        this.paths = paths;
        thumbs = new Bitmap[paths.length];
    }

    @Override
    public int getCount() {
        return paths.length;
    }

    @Override
    public Object getItem(int position) {
        return paths[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already has its size, scale type and padding, so only new views are set
        // up.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
            view.setPadding(4, 4, 4, 4);
        }
        // A failed decode stays null, so it is tried again each time the cell is shown.
        if (thumbs[position] == null) {
            thumbs[position] = decodeThumb(paths[position]);
        }
        view.setImageBitmap(thumbs[position]);
        return view;
    }

    /**
     * Decoded with a power-of-two sample so the short side stays at least THUMB_SIZE; null if
     * the image can't be read.
     */
    Bitmap decodeThumb(String path) {
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. It uses
            // up the stream, which is why the image is opened a second time.
            opts.inJustDecodeBounds = true;
            in = HairPackage.openStream(path, context.getAssets());
            BitmapFactory.decodeStream(in, null, opts);
            IOUtils.closeQuietly(in);

            int sample = 1;
            // Doubles while the halved short side still reaches THUMB_SIZE. For a 1200x900 image,
            // 900/2=450 passes and 900/4=225 fails, so the sample is 2 and the image decodes at
            // 600x450.
            while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            in = HairPackage.openStream(path, context.getAssets());
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + path);
            return null;
        } finally {
            // Closes the second stream; the first was already closed, and closeQuietly ignores
            // close failures.
            IOUtils.closeQuietly(in);
        }
    }
}
