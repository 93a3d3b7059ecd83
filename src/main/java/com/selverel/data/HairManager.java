package com.selverel.data;

import android.util.Log;

import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.makeup.base.data.HairstylesManager;

import java.util.ArrayList;

/**
 * Wrapper class over HairstylesManager
 */
public class HairManager {

    private static final String TAG = HairManager.class.getSimpleName();
    public enum ImageTypeEnum {thumb, alpha, front}
    /**
     * Created with the field, so it exists before the constructor sets its delegate.
     */
    HairstylesManager mHairstylesManager = new HairstylesManager();

    public HairManager(HairstylesManager.Delegate del) {
        // The delegate is set before loadData so that any callbacks raised during loading reach
        // it.
        mHairstylesManager.setDelegate(del);
        mHairstylesManager.loadData();
    }

    /**
     * Retrieves the full path to the hairstyles image
     * @param hairstyleId
     * @param which image type (use ImageTypeEnum for this parameter)
     * @return full path to specified hairstyle image
     */
    public String getHairImagePath(int hairstyleId, ImageTypeEnum which) {
        // Returns null and logs when the data is not loaded yet. A missing id is passed on to the
        // overload, which handles a null item.
        String path = null;
        if(!mHairstylesManager.isLoaded()) {
            Log.e(TAG, "Hairstyles hasn't been loaded.");
        } else {
            HairstylesData hair = mHairstylesManager.getHairstylesData(hairstyleId);
            path = getHairImagePath(hair, which);
        }
        return path;
    }

    /**
     * Retrieves the full path to the hairstyles image
     * @param hair
     * @param which image type (use ImageTypeEnum for this parameter)
     * @return full path to specified hairstyle image
     */
    public String getHairImagePath(HairstylesData hair, ImageTypeEnum which) {
        String path = null;
        if (!mHairstylesManager.isLoaded()) {
            Log.e(TAG, "Hairstyles hasn't been loaded.");
        } else if(hair == null) {
            Log.e(TAG, "Hairstyles data is null.");
        }
        else {
            String imagePath = "";
            // A null which throws NullPointerException here, since switching on an enum
            // dereferences it.
            switch (which) {
                case alpha:
                    imagePath = hair.alpha;
                    break;
                case front:
                    imagePath = hair.front;
                    break;
                case thumb:
                    imagePath = hair.thumbnail;
                    break;
            }
            // E.g. a load directory "D" and alpha "h1_alpha.png" give "D/images/h1_alpha.png".
            // Item paths are relative to the images subfolder.
            path = mHairstylesManager.getLoadDetails().getFromDirectoryPath() + "/images/" + imagePath;
        }
        return path;
    }

    /**
     * Returns hair data at specified row.
     * @param row
     * @return hair data at specified row.
     */
    public HairstylesData getHair(int row) {
        // Only logs. The lookup still runs on unloaded data and returns whatever the manager
        // gives.
        if(!mHairstylesManager.isLoaded()) {
            Log.e(TAG, "Hairstyles hasn't been loaded.");
        }
        return mHairstylesManager.getHairstylesData(row);
    }

    /**
     * Returns the total number of hair items
     * @return number of hair items
     */
    public int getHairCount() {
        // Only logs, like getHair. The count is still returned from the manager.
        if(!mHairstylesManager.isLoaded()) {
            Log.e(TAG, "Hairstyles hasn't been loaded.");
        }
        return mHairstylesManager.getNumberOfHairstyles();
    }

    public ArrayList<HairstylesData> getHairstylesData() {
        return mHairstylesManager.getHairstylesData();
    }

    public HairstylesManager getHairstylesManager() {
        return mHairstylesManager;
    }
}
