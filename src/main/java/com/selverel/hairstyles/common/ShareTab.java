/*
 * Shows a before/after comparison and offers back, save, email and share actions from a bar menu.
 * Email and share need the after image saved to a file first, so ensureSaved starts an
 * asynchronous save when none exists. When the save finishes it re-enters barPressed with the same
 * action. setBitmaps resets the saved path, so each new pair of images is saved again.
 */
package com.selverel.hairstyles.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.libs.ShareUtils;
import com.selverel.libs.widget.BarButton;
import com.selverel.libs.widget.BarMenu;
import com.selverel.makeup.base.widgets.BeforeAfterSliderView;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.io.IOException;

public class ShareTab extends FrameLayout implements BarMenu.BarMenuClicked {
	
	/**
	 * Tags for the bar buttons; barPressed casts the tag back to decide the action.
	 */
	enum BarEnum {
		back,
		save,
		email,
		share,
	}

    public interface Delegate {
        void shareDone(ShareTab sender);
    }

    BeforeAfterSliderView beforeAfterView;
    public Activity activity;
    Delegate delegate;
    
    /**
     * File holding the saved after image, or null when the current image has not been saved yet.
     */
    File afterSavedPath;
    File beforeSavedPath;

	public ShareTab(Context context) {
			this(context, null, 0);
	}
	
	public ShareTab(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ShareTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_share, this);

        WidgetManager.makeWidget(this);

        BarMenu barMenu = (BarMenu) WidgetManager.findViewById(this, R.id.barMenu);
        beforeAfterView = (BeforeAfterSliderView) WidgetManager.findViewById(this, R.id.share_before_after_view);
 
        try {
			barMenu.addItem("asset://libs/barmenu/back.png", "Back", BarEnum.back);
			barMenu.addItem("asset://libs/barmenu/save.png", "Save", BarEnum.save);
            barMenu.addItem("asset://libs/barmenu/email.png", "Email", BarEnum.email);
            barMenu.addItem("asset://libs/barmenu/share.png", "Share", BarEnum.share);
		} catch (IOException e) {
			throw new RuntimeException("Could not add all items", e);
		}
        barMenu.rowReady();
        barMenu.delegate = this;

		try {
			HairActivity.styleBarMenu(barMenu);
		} catch (IOException e) {
			throw new RuntimeException("Could not style barmenu", e);
		}
	}

    /**
     * New images invalidate any earlier save, so the paths are cleared and the next action saves
     * again.
     */
    public void setBitmaps(Bitmap before, Bitmap after) {
        beforeAfterView.setImageBitmaps(before, after);
        afterSavedPath = null;
        beforeSavedPath = null;
    }
    
    public void setNull() {
    	beforeAfterView.setImageBitmaps(null, null);
    }

    /**
     * Saves only the after image to the pictures folder under a "Hairstyles_" prefix; the listener
     * receives the file, or null on failure.
     */
    public void save(BitmapUtils.OnSaveCompleteListener onSaved) {
        BitmapUtils.saveToPictures(activity, beforeAfterView.getAfterBitmap(), "Hairstyles_", onSaved);
    }

    /**
     * Returns true when the after image is already saved. Otherwise it starts a save and returns
     * false, and the callback stores the path and re-runs the action which. A failed save stores
     * null, so the next press tries again.
     */
    public boolean ensureSaved(final BarEnum which) {
    	boolean ret = true;
        if (afterSavedPath == null) {
            save(new BitmapUtils.OnSaveCompleteListener() {
                @Override
                public void onSaveComplete(File path) {
                    afterSavedPath = path;
                    if (path != null) barPressed(null, null, which);
                    else {
                        DialogUtils.showOk(activity, "There was an error saving the picture");
                    }
                }
            });
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        if (isShown()) {

        }
        else {
        }
    }

    @Override
    public void barPressed(BarMenu barMenu, BarButton button, Object id) {

        // A null id comes from ensureSaved(null) on the save path. Re-entry after saving therefore
        // does nothing instead of showing the already-saved toast.
        if (id != null) {
        	BarEnum which = (BarEnum)id;
        	
	        switch(which) {
	
	            case back:
	                if (delegate != null) delegate.shareDone(this);
	                break;
	
	            case save:
	                // The toast appears only when the image was already saved; a first press just
	                // saves.
	                if (ensureSaved(null)) DialogUtils.makeToast("already saved in SelveRel folder as " + afterSavedPath.getName());
	                break;
	
	            case email:
	                if (ensureSaved(BarEnum.email)) ShareUtils.shareEmail(activity, afterSavedPath, "My new look",
	                        "Here's your new look using the Hairstyles app by SelveRel!");
	                break;
	
	            case share:
	                if (ensureSaved(BarEnum.share)) ShareUtils.shareImage(activity, afterSavedPath);
	                break;
	        }
        }

    }

}
