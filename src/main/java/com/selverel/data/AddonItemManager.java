/*
 * Fills a ViewGroup with one square image button per picture found in an asset or file folder, and
 * hands a decoded full image to a delegate when a button is tapped. loadFolder lists the folder
 * through LUri, filters and sorts the names, and builds each button with
 * createGoodieIVWithDrawableImage. That method starts from createDrawableImage and then overrides
 * its size, background and scale type. Items past a given count get a star overlay and carry a
 * store product id, which is passed on with the selection.
 */
package com.selverel.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.hairstyles.common.libs.drawable.StarDrawable;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.BitmapUtils.ReopenableStream;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

//this class is to look through a folder in either the asset
//directory or the SD card for images and loads a view containing them
//there is the assumption that the images in the folder will be 80x80
public class AddonItemManager {
	public static class LUri {
		AssetManager assetManager;
		String path;
		
		public LUri(String path){
			// Uses the assets of the context held by AppKeys, so that context must be set before
			// this constructor runs.
			this(path, AppKeys.getContext().getAssets());
		}
		
        public LUri(String path, AssetManager assetManager){
        	this.path = path;
        	this.assetManager = assetManager;
        }
        
        public String[] list() throws IOException{
        	String[] lst = null;
        	if(isAsset())
        		lst = assetManager.list(getPath());
        	else{
        		File f = new File(getPath());
        		lst = f.list();
        	}
        	// An empty folder is reported as null, like a missing one, so callers need only one
        	// check.
        	if(lst != null && lst.length == 0) lst = null;
        	return lst;
        }
        
        public String getPath(){
        	return isAsset() ? path.substring("asset://".length()) : path.startsWith("file://") ? path.substring("file://".length()) : path;
        }

        public boolean isAsset() { return this.path.startsWith("asset://");}
	}
	public interface Delegate{
		void onAddonSelected(AddonItemManager manager, Bitmap bm, String sku);
	}
    /**
     * Set by loadFolder to the last container it filled.
     */
    public ViewGroup view; //the view to place these images
    /**
     * May be null; a tap then still decodes the image but nothing receives it.
     */
    public Delegate delegate;

    private static final String TAG = "AddonItemManager";
    
    Context context;

    public AddonItemManager(Context context){
        this.context = context;
    }
    
    ReloadableBitmapDrawable getDrawableFromAsset(String path){
        return new ReloadableBitmapDrawable(path);
    }
    
    public void loadFolder(ViewGroup view, String path){
    	loadFolder(view, path, -1, null);
    }
    
    public void loadFolder(ViewGroup view, String path, int numNotProtected, String storeProduct){
        this.view = view;
        String thumbSuffix = "_thumb";
        String files[];
        LUri file = new LUri(path);
        String ext;
        Drawable thumb;

        // A negative count means no limit, so no item gets the store product. For example,
        // numNotProtected 2 leaves the first two images plain and gives storeProduct to the third
        // and later ones.
        if(numNotProtected < 0) numNotProtected = Integer.MAX_VALUE;

        try {
            files = file.list();
        } catch (IOException ex) {
            return;
        }
        // null covers both a missing folder and an empty one.
        if(null == files){
            Log.e(TAG, "could not load "+path);
            return;
        }
        // Sorting by name fixes the display order, whatever order the listing came back in.
        Arrays.sort(files);

        for(int i = 0; i < files.length; i++){
            String s = path+"/"+files[i];
            
            // The check is on the whole path, so a folder name containing "_thumb" also causes the
            // file to be skipped.
            if(s.contains(thumbSuffix)){
                continue;
            }
            // The extension is taken after the last dot and compared in lower case, so "A.PNG"
            // passes.
            ext = s.substring(s.lastIndexOf('.') + 1);
            ext = ext.toLowerCase(Locale.US);
            if(! (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg"))){
                continue;
            }
            s = s.replaceAll(thumbSuffix, "");

            thumb = getDrawableFromAsset(s);
            ((ReloadableBitmapDrawable)thumb).maxPixelCount = BitmapUtils.getPixelCountForSize(300);

            view.addView(createGoodieIVWithDrawableImage(thumb, ReopenableStream.createReopenable(s), numNotProtected <= 0 ? storeProduct : null));

            // Decremented only for images that were added, so skipped files do not use up the free
            // items.
            numNotProtected--;
        }
        // Called once, on the whole container, after all buttons are added.
        ReloadableBitmapDrawable.makeScrollReloadable(view);
    }

    /**
     * A non-null sku both adds the star overlay and is passed to the delegate on tap; free items
     * pass null.
     */
    ImageButton createGoodieIVWithDrawableImage(Drawable d, final ReopenableStream rstream, final String sku){
    	if(null != sku){
    		d = ButtonDrawable.layer(d, new StarDrawable(sku));
    	}
        final ImageButton goodieThumb = createDrawableImage(d);
        goodieThumb.setBackgroundColor(Color.TRANSPARENT);
        // These 80 dp layout params replace the 42 dp ones set by createDrawableImage. The
        // ButtonDrawable background also replaces the transparent colour set just before.
        final int size = DeviceInfo.dpToPixels(80);
        goodieThumb.setBackgroundDrawable(new ButtonDrawable());
        goodieThumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        final AddonItemManager manager = this;
        goodieThumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.getContext().getAssets();
                Bitmap bm = null;
               try{
                   // The full image is decoded on every click, capped at the pixel count for size
                   // 500. An IOException shows a message and leaves bm null, so the delegate is not
                   // called.
                   bm = BitmapUtils.decode(rstream, null, false, BitmapUtils.getPixelCountForSize(500));
                   } catch (IOException ex) {
                	   DialogUtils.showOk(context, "Could not read accessory");
                   }
                catch (OutOfMemoryError er){
                	bm = null;
                	DialogUtils.showOk(context, "Not enough RAM to add accessory");
                }
                
                if(null != bm){
                    if(null != delegate) delegate.onAddonSelected(manager, bm, sku);
                }
            }
        });
        // FIT_XY overrides the FIT_CENTER from createDrawableImage and stretches the image to fill
        // the square.
        goodieThumb.setScaleType(ImageView.ScaleType.FIT_XY);
        return goodieThumb;
    }
    
    /**
     * Builds the basic clickable button at 42 dp, limited to at most 100 dp.
     */
    ImageButton createDrawableImage(Drawable d){
        ImageButton goodieThumb = new ImageButton(context);
        goodieThumb.setImageDrawable(d);
        int size = DeviceInfo.dpToPixels(42);
        if(size > DeviceInfo.dpToPixels(100)) size = DeviceInfo.dpToPixels(100);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        goodieThumb.setLayoutParams(lp);
        goodieThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding is in raw pixels, not dp.
        goodieThumb.setPadding(5, 5, 5, 5);
        goodieThumb.setClickable(true);
        goodieThumb.setDrawingCacheEnabled(false);
        goodieThumb.setWillNotCacheDrawing(true);
        return goodieThumb;
    }
}
