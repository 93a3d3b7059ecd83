/*
 * Loads the hairstyle catalog and keeps it current as an ItemManager subclass. loadDataFromJSONStr
 * turns catalog JSON into HairstylesData records held in mHairstylesData. shouldUpdate and
 * checkResourcesReady gate updates and local copies, and updateFromServer fetches each hairstyle's
 * images, verified by MD5, through downloadFileFromServer. Results and progress reach the Delegate
 * on the main handler: progress goes to 12, then 50, then values from 50 up to below 100 during
 * image downloads, then 100. The mAskForUpdate and mLoaded flags are read by shouldUpdate and
 * isLoaded.
 */
package com.selverel.makeup.base.data;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.selverel.haircolor.ColorData;
import com.selverel.libs.utils.DigestUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.Timer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HairstylesManager extends ItemManager {

    private static final String TAG = HairstylesManager.class.getSimpleName();

    // update notification threshold
    protected static final int MINIMUM_NUM_CHANGES = 5;
    /**
     * This percentage is reported once resources are copied, and image downloads then advance
     * progress from it toward 100.
     */
    protected static final int PROGRESS_OFFSET = 50;
    /**
     * Multiplication binds before the shift, so this is 200 << 20 = 209,715,200 bytes.
     */
    protected static final long MINIMUM_MEM_REQUIRED = 200*1<<20L; // 200MB

    /**
     * With zero days the minimum wait in shouldUpdate is 0 ms, so elapsed time never blocks an
     * update.
     */
    protected static final int DAYS_UNTIL_UPDATE = 0;

    // image folders in hairstyles directory
    public static final String IMAGE_DIR_NAME = "images";

    /**
     * Receives load, update-check, progress and update results; every call in this class is posted
     * through ThreadUtils.getMainHandler() and skipped while the delegate is null.
     */
    Delegate delegate;
    public interface Delegate {
        void onLoadFinished(HairstylesManager hairstylesManager, String fromDirectoryPath);
        void onUpdateFinished(HairstylesManager hairstylesManager, boolean success);
        void onCheckForUpdateFinished(HairstylesManager hairstylesManager, int numChanges);
        void onUpdateProgressChanged(HairstylesManager hairstylesManager, int progress);
    }

    public void setDelegate(Delegate del) { delegate = del; }

    // data
    public ArrayList<HairstylesData> mHairstylesData = new ArrayList<HairstylesData>();
    /**
     * Becomes true after the first uninterrupted load and is never reset by this class.
     */
    private boolean mLoaded = false;
    /**
     * When false, shouldUpdate returns false without checking storage, network or timing.
     */
    private boolean mAskForUpdate = true;

    @Override
    protected String getUrlSyncName() {
        return "syncHairstyles";
    }

    @Override
    protected String getDirectoryName() {
        return "hairstyles";
    }

    @Override
    protected String getAssetDirectoryPath() {
        return "asset://libs/Database/hairstyles";
    }

    @Override
    public String getJSONFileName() {
        return "hairstyles.json";
    }

    /**
     * Parses a JSON array of hairstyle objects into new records and swaps them into
     * mHairstylesData, returning true only when the whole array parsed. Null or empty input
     * returns false and leaves the list as it was. JSONException is caught and logged.
     * NumberFormatException, an out-of-range point index, or an unknown category or color name
     * propagates to the caller instead.
     */
    @Override
    public boolean loadDataFromJSONStr(String jsonStr) {
        JSONArray jArr;
        boolean success = false;
        if(jsonStr != null && jsonStr.length() != 0) {
            ArrayList<HairstylesData> loaded = new ArrayList<HairstylesData>();

            Timer t = new Timer();

            try {
                jArr = new JSONArray(jsonStr);


                int numItems = jArr.length();
                for(int i = 0; i < numItems; i++) {
                    JSONObject HSJOBJ = jArr.getJSONObject(i);
                    HairstylesData hs_data = new HairstylesData();

                    hs_data.HairStyleId = HSJOBJ.getInt("HairStyleId");
                    hs_data.name = HSJOBJ.getString("name");

                    int token = HSJOBJ.getInt("lastModified");
                    hs_data.lastModified = token;
                    // The current token only rises, up to the largest lastModified seen. It is
                    // raised during parsing, so it stays raised even when a later entry fails and
                    // the list is not replaced.
                    if(getCurrentToken() < token)
                        setCurrentToken(token);


                    // Premium status comes from the id, not from the JSON: ids 3, 6 and 9 are
                    // premium, while 4 and 5 are not.
                    hs_data.isPremium = (hs_data.HairStyleId % 3 == 0);

                    hs_data.category=HairstylesData.HairSizeEnum.fromName(HSJOBJ.getString("category"));
                    hs_data.color =HairstylesData.HairColorEnum.fromName(HSJOBJ.getString("color")) ;

                    String histStr = HSJOBJ.getString("histogram").trim();
                    // Values must be separated by single spaces; two spaces in a row yield an
                    // empty token, and Integer.parseInt then throws NumberFormatException.
                    String[] valueStrs = histStr.split(" ");
                    int numValues = valueStrs.length;
                    int[] values = new int[numValues];
                    for(int j = 0; j < numValues; j++) {
                        values[j] = Integer.parseInt(valueStrs[j]);
                    }

                    hs_data.histogram = values;

                    // These names match the files updateFromServer writes, so id 42 maps to
                    // thumb_42.jpg, front_42.jpg and alpha_42.jpg.
                    hs_data.thumbnail = "thumb_"+hs_data.HairStyleId+".jpg";
                    hs_data.front = "front_"+hs_data.HairStyleId+".jpg";
                    hs_data.alpha = "alpha_"+hs_data.HairStyleId+".jpg";

                    JSONArray jPoints = HSJOBJ.getJSONArray("points");
                    int numPoints = jPoints.length();
                    hs_data.points = new Vector2D[numPoints];

                    for(int j = 0; j < numPoints; j++) {
                        JSONObject jPointObj = jPoints.getJSONObject(j);
                        // The version is taken from the first point entry only.
                        if(j==0) hs_data.version = jPointObj.getString("version");
                        // The characters of the point name from index 2 onward hold a 1-based slot
                        // number, so a name whose tail is "7" lands in points[6]. Every number
                        // must lie between 1 and the point count, or the store throws
                        // ArrayIndexOutOfBoundsException; an unused slot stays null.
                        int index = Integer.parseInt(jPointObj.getString("name").substring(2)) - 1;

                        Vector2D subData = new Vector2D();
                        subData.x = (float) jPointObj.getDouble("x");
                        subData.y = (float) jPointObj.getDouble("y");
                        hs_data.points[index] = subData;

                    }

                    hs_data.endpoints = new float[2];
                    // Both endpoints are read as integers and stored as floats.
                    hs_data.endpoints[0] = HSJOBJ.getInt("leftBottom");
                    hs_data.endpoints[1] = HSJOBJ.getInt("rightBottom");

                    int meanB = HSJOBJ.getInt("meanB");
                    int meanG = HSJOBJ.getInt("meanG");
                    int meanR = HSJOBJ.getInt("meanR");
                    // The components are read in blue, green, red order, but Color.rgb takes red
                    // first; the result is an opaque packed color int.
                    hs_data.meanRGB = Color.rgb(meanR, meanG, meanB);

                    hs_data.sectors = ColorData.intArrayFromString(HSJOBJ.getString("sectors"));
                    loaded.add(hs_data);
                }

                // The list is replaced only once every entry has been read.
                mHairstylesData.clear();
                mHairstylesData.addAll(loaded);


                Log.d(TAG, "Successfully decoded " + numItems + " new hairstyles."
                        + "  It took " + t.seconds() + " seconds.");

                success = true;

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to load hairstyles list.");
            }
        } else {
            Log.e(TAG, "JSON string was empty.");
        }

        return success;
    }

    /**
     * After an uninterrupted load, posts one task that tells the delegate which directory was
     * loaded and then calls checkForUpdate, so the update check always follows the load
     * notification on the main thread. An interrupted load changes nothing.
     */
    @Override
    protected void onLoadFinished(final boolean interrupted) {
        if(!interrupted) {
            // Set this here so the background thread can see it.
            mLoaded = true;
            ThreadUtils.getMainHandler().post(new Runnable() {
                public void run() {
                    if (delegate != null)
                        delegate.onLoadFinished(HairstylesManager.this, getLoadDetails().getFromDirectoryPath());
                    checkForUpdate();
                }
            });
        }
    }

    /**
     * Reports only when at least MINIMUM_NUM_CHANGES changes were found: 4 changes post nothing, 5
     * do.
     */
    @Override
    protected void onCheckForUpdateFinished(final int numChanges, final boolean interrupted) {
        if(!interrupted && numChanges >= MINIMUM_NUM_CHANGES) {
            ThreadUtils.getMainHandler().post(new Runnable() {
                public void run() {
                    if (delegate != null)
                        delegate.onCheckForUpdateFinished(HairstylesManager.this, numChanges);
                }
            });

        }
    }

    /**
     * Copying moves progress to PROGRESS_OFFSET even when it failed; only an interruption
     * suppresses the report.
     */
    @Override
    protected void onResourcesCopiedOver(boolean success, boolean interrupted) {
        // load will take the next x section
        onUpdateProgressChanged(PROGRESS_OFFSET, interrupted);
    }

    /**
     * Reports 12 percent before the base update starts, so the delegate sees movement immediately.
     */
    @Override
    public void updateData() {
        onUpdateProgressChanged(12, false);
        super.updateData();
    }

    /**
     * Posts a progress value to the delegate; interrupted calls post nothing.
     */
    protected void onUpdateProgressChanged(final int progress, final boolean interrupted) {
        if(!interrupted) {
            ThreadUtils.getMainHandler().post(new Runnable() {
                public void run() {
                    if (delegate != null)
                        delegate.onUpdateProgressChanged(HairstylesManager.this, progress);
                }
            });
        }
    }


    /**
     * A successful update records newDirIndex before anything is posted. The 100 percent progress
     * task is posted ahead of the finish task on the same handler, so the delegate sees full
     * progress before onUpdateFinished even when the update failed.
     */
    @Override
    public void onUpdateFinished(final boolean success, final int newDirIndex,
                                 final boolean interrupted) {
        if(!interrupted) {
            if (success) recordUpdate(newDirIndex);

            onUpdateProgressChanged(100, false);
            ThreadUtils.getMainHandler().post(new Runnable() {
                public void run() {
                    Log.d(TAG, "Triggering delegate! " + delegate);
                    if (delegate != null)
                        delegate.onUpdateFinished(HairstylesManager.this, success);
                }
            });
        }
    }

    /**
     * An update requires mAskForUpdate, at least MINIMUM_MEM_REQUIRED of free external storage,
     * and an internet connection.
     */
    @Override
    protected boolean shouldUpdate() {
        boolean result = false;

        if(mAskForUpdate) {
            if(DeviceInfo.getAvailableExternalMemorySize() >= MINIMUM_MEM_REQUIRED
                    && DeviceInfo.isInternetConnected()) {
                SharedPreferences prefs = getPreference();

                long curTime = System.currentTimeMillis();
                // With no stored time the default equals curTime, which triggers postponeUpdate.
                // timePassed is then 0, which still meets the 0 ms minimum, so the result is true
                // in that case too.
                long lastUpdate = prefs.getLong(getPreferenceKeyForLastUpdated(), curTime);

                if (curTime == lastUpdate) {
                    postponeUpdate();
                }

                long timePassed = curTime - lastUpdate;
                long minWait = DAYS_UNTIL_UPDATE * 24 * 60 * 60 * 1000;
                if (timePassed >= minWait) {
                    result = true;
                }

            }
        }

        return result;
    }

    /**
     * Beyond the base check, the current directory must hold an images folder and a readable JSON
     * file with a non-empty array. It also needs exactly three image files per entry and more
     * entries than the bundled asset copy. For example, 40 entries need 120 files, and an asset
     * file with 40 entries makes the local copy not ready. A JSON parse error gives false, while a
     * null current directory returns the base result unchanged.
     */
    @Override
    protected boolean checkResourcesReady() {
        boolean ready = super.checkResourcesReady();
        if(ready) {
            File curDir = getCurrentDirectory();
            if(curDir != null) {
                File hairDir = new File(curDir, IMAGE_DIR_NAME);
                if(!hairDir.isDirectory()) ready = false;
                String jsonStr = null;
                if(ready) {
                    File jsonFile = new File(curDir, getJSONFileName());
                    jsonStr = JSONLoader.getJsonStringFromFile(jsonFile);
                    if(jsonStr == null) ready = false;
                }
                if(ready) {
                    JSONArray array;
                    try {
                        array = new JSONArray(jsonStr);
                        if(array == null || array.length() == 0) {
                            ready = false;
                        } else {
                            // Each hairstyle has three images (thumbnail, front and alpha), so any
                            // extra or missing file in the folder fails the check.
                            int numImages = 3*(array.length());
                            File[] files = hairDir.listFiles();
                            if(files == null || files.length != numImages) {
                                ready = false;
                            }
                        }

                        if(ready) {
                            jsonStr = JSONLoader.getJsonStringFromAsset(getAssetDirectoryPath()+"/"+getJSONFileName());
                            JSONArray assetArray = new JSONArray(jsonStr);
                            if (assetArray.length() >= array.length()) {
                                ready = false;
                            }
                        }




                    } catch (JSONException e) {
                        e.printStackTrace();
                        ready = false;
                    }
                }
            }
        }

        return ready;
    }

    /**
     * Runs the base update, then requires a non-empty images folder in dstDir and downloads into
     * it each hairstyle's images listed in the update JSON. An empty update JSON leaves success
     * true with nothing downloaded. A parse error, an image still failing after its retries, or an
     * interruption makes the result false and stops the loops.
     */
    @Override
    protected boolean updateFromServer(File dstDir) {
        Timer t = new Timer();

        boolean success = super.updateFromServer(dstDir);
        Log.d(TAG, "updateFromServer sub called " + success);

        File hairDir = null;
        if(success) {
            hairDir = new File(dstDir, IMAGE_DIR_NAME);
            String[] paths = hairDir.list();
            if(!hairDir.isDirectory() || paths == null || paths.length == 0) {
                success = false;
            }
        }

        if(success) {
            boolean containsNewHair = true;
            String jsonStr = getUpdateDetails().getJSONString();
            if(jsonStr == null || jsonStr.length() == 0) {
                containsNewHair = false;
            }

            if(containsNewHair) {
                JSONArray jArr;
                try {
                    jArr = new JSONArray(jsonStr);
                    int numHair = jArr.length();
                    if(numHair == 0) containsNewHair = false;
                    int HairStyleId;
                    String name;
                    String url;
                    for (int i = 0; i < numHair && success; i++) {
                        JSONObject HSJOBJ = jArr.getJSONObject(i);
                        HairStyleId = HSJOBJ.getInt("HairStyleId");
                        JSONArray images = HSJOBJ.getJSONArray("images");
                        int numImage = images.length();
                        for (int j = 0; j < numImage && success; j++) {
                            JSONObject image = images.getJSONObject(j);
                            name = image.getString("name");
                            url = image.getString("location");

                            // Each image gets up to three download attempts. An image name other
                            // than the three known ones leaves success true, so the loop exits
                            // after one pass with nothing fetched.
                            int tries = 3;
                            while (tries > 0) {
                                if (name.equalsIgnoreCase("thumbnail")) {
                                    File dstFile = new File(hairDir, "thumb_" + HairStyleId + ".jpg");
                                    success = downloadFileFromServer(url, dstFile);
                                } else if (name.equalsIgnoreCase("jpegmaskfront")) {
                                    File dstFile = new File(hairDir, "front_" + HairStyleId + ".jpg");
                                    success = downloadFileFromServer(url, dstFile);
                                } else if (name.equalsIgnoreCase("jpegalpha")) {
                                    File dstFile = new File(hairDir, "alpha_" + HairStyleId + ".jpg");
                                    success = downloadFileFromServer(url, dstFile);
                                }

                                if(success) tries = 0;
                                else tries--;
                            }

                            // An interruption marks the update failed, so both loops stop at their
                            // next condition check.
                            if(Thread.currentThread().isInterrupted()) {
                                success = false;
                            }
                        }

                        // Progress spans 50 to below 100, using the index before the increment.
                        // With 20 hairstyles, i = 10 gives 75 and the last one, i = 19, gives 97;
                        // onUpdateFinished later posts 100.
                        int percentComplete = (int) (50.0 * ((double) (i) / numHair)) + PROGRESS_OFFSET;
                        onUpdateProgressChanged(percentComplete, Thread.currentThread().isInterrupted());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (containsNewHair) success = false;
                }
            }

            Log.d(TAG, "Contains hair: "+containsNewHair);
        }

        Log.d(TAG, "Finished updating from server. Success? "+success+" It took "+t.seconds()+" seconds.");
        return success;
    }

    /**
     * Treats the text after the last slash of the URL as the expected 32-character MD5 sum of the
     * file. An existing file whose digest matches, ignoring case, is kept and counts as success
     * without any network access. Otherwise the file is deleted and fetched again.
     */
    private boolean downloadFileFromServer(String urlStr, File dstFile) {
        boolean success = false;

        int sumIndex = urlStr.lastIndexOf("/")+1;
        if(sumIndex < 0) {
            Log.d(TAG, "Failed to obtain MD5 sum.");
        } else {
            String sum = urlStr.substring(sumIndex);
            if (sum.length() != 32) {
                Log.d(TAG, "Invalide sum: "+sum);
            } else {
                if(dstFile.isFile()) {
                    String checkSum = DigestUtils.digestMD5(dstFile);
                    if(checkSum != null && checkSum.equalsIgnoreCase(sum)) {
                        Log.d(TAG, "Same file, skipping: "+dstFile.getName());
                        return true;
                    }

                    dstFile.delete();
                }

                if(urlStr.startsWith("http://")) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        URL url = new URL(urlStr);
                        URLConnection conn = url.openConnection();
                        // Waits up to 60 s to connect and up to 90 s between reads.
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(90000);
                        in = conn.getInputStream();
                        out = new FileOutputStream(dstFile);
                        IOUtils.copy(in, out);
                    } catch (IOException e) {
                        // A failed transfer is only logged, and the digest check below decides the
                        // result, so a partial file fails and is replaced on the next attempt.
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                    }

                    String checkSum = DigestUtils.digestMD5(dstFile);
                    if(checkSum != null) {
                        // This comparison is case-sensitive, so the sum in the URL must match the
                        // case of the digest string.
                        if(sum.equals(checkSum)) success = true;
                    }
                }

                Log.d(TAG, "Downloaded: "+dstFile.getName());
            }
        }

        return success;

    }

    /**
     * Returns the live list, not a copy; a reload clears and refills this same object, so held
     * references see the new entries.
     */
    public ArrayList<HairstylesData> getHairstylesData() {
        return mHairstylesData;
    }

    /**
     * Searches linearly and returns the first record with the id, or null when none matches.
     */
    public HairstylesData getHairstylesData(int hairstyleId) {
        HairstylesData data = null;

        for(HairstylesData d : mHairstylesData) {
            if(d.HairStyleId == hairstyleId) {
                data = d;
                break;
            }
        }

        return data;
    }

    public int getNumberOfHairstyles() {
        return mHairstylesData.size();
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Turning this off makes shouldUpdate refuse every update.
     */
    public void setAskForUpdate(boolean ask) {
        mAskForUpdate = ask;
    }

}
