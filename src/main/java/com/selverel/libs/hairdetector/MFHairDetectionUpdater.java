/*
 * Produces the float parameter array for hair detection in a background task, working from JSON
 * settings. The JSON bundled in the assets is always parsed as the backup. If its ONLINE_UPDATE is
 * nonzero, getUpdatedJsonString fetches JSON from a server. Each changed reply is saved as a new
 * numbered file, and the current saved file is used when the fetch fails. Every parameter is read
 * from this primary JSON first and from the backup otherwise. The array goes to the registered
 * listener, or null when the detector is disabled or the task is cancelled.
 */
package com.selverel.libs.hairdetector;

import android.text.TextUtils;

import com.selverel.libs.thread.BasicTask;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFHairDetectionUpdater
        extends BasicTask<Void,float[]> {

    /**
     * Indices into the array built by doInBackground. Each strip takes four consecutive slots, and
     * MFHDP_SIZE, 27, is the array length.
     */
    public static class MFHairDetectionParams {

        public static final int MFHDP_BANGTHRESH = 0;
        public static final int MFHDP_BOUNDARYTHRESH = 1;
        public static final int MFHDP_DETECTIONLEVEL = 2;
        public static final int MFHDP_HAIRFALLTHRESH = 3;
        public static final int MFHDP_HAIRFILLTHRESH = 4;
        public static final int MFHDP_HISTSIZE = 5;
        public static final int MFHDP_LEFTSTRIP_0 = 6;
        public static final int MFHDP_LEFTSTRIP_1 = 7;
        public static final int MFHDP_LEFTSTRIP_2 = 8;
        public static final int MFHDP_LEFTSTRIP_3 = 9;
        public static final int MFHDP_LIFTCOEF = 10;
        public static final int MFHDP_MAXCLEAN = 11;
        public static final int MFHDP_NORMCLEAN = 12;
        public static final int MFHDP_RIGHTSTRIP_0 = 13;
        public static final int MFHDP_RIGHTSTRIP_1 = 14;
        public static final int MFHDP_RIGHTSTRIP_2 = 15;
        public static final int MFHDP_RIGHTSTRIP_3 = 16;
        public static final int MFHDP_SKINDIFF = 17;
        public static final int MFHDP_SKINGRAD = 18;
        public static final int MFHDP_TOPSTRIP_BANG_0 = 19;
        public static final int MFHDP_TOPSTRIP_BANG_1 = 20;
        public static final int MFHDP_TOPSTRIP_BANG_2 = 21;
        public static final int MFHDP_TOPSTRIP_BANG_3 = 22;
        public static final int MFHDP_TOPSTRIP_NOBANG_0 = 23;
        public static final int MFHDP_TOPSTRIP_NOBANG_1 = 24;
        public static final int MFHDP_TOPSTRIP_NOBANG_2 = 25;
        public static final int MFHDP_TOPSTRIP_NOBANG_3 = 26;
        public static final int MFHDP_SIZE = (MFHDP_TOPSTRIP_NOBANG_3 + 1);

    }


    static final String TAG = MFHairDetectionUpdater.class.getSimpleName();

    /**
     * Receives the task and the parameter array, or null when detection is disabled or the task
     * was cancelled.
     */
    public interface OnParameterRetrieveListener {
        void onParameterRetrieved(MFHairDetectionUpdater task, float[] parameters);
    }

    static final String DEFAULT_UPDATE_URL = "http://params.example/mobile/hairdetector/parameter-client.php";
    static final String BACKUP_ASSET_PATH = "libs/HairDetection/defaultParam.json";
    /**
     * getCurrentFile builds saved names as this keyword, an underscore, a numeric suffix and
     * SAVE_FILE_EXT, e.g. params_2.json.
     */
    static final String SAVE_FILE_KEYWORD = "params";
    static final String SAVE_FILE_EXT = ".json";
    static final String SAVE_DIR = "hair_detection";

    OnParameterRetrieveListener mRetrieveListener;

    public void setOnParameterRetrieveListener(OnParameterRetrieveListener listener) {
        mRetrieveListener = listener;
    }

    /**
     * Creates the hair_detection subdirectory of the default save directory on demand. It throws
     * RuntimeException if that path is not a directory afterwards, for instance when a plain file
     * occupies it.
     */
    protected File getSaveDir() {

        File dir = FilePaths.getDefaultSaveDirectory();
        dir = new File(dir, SAVE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!dir.isDirectory()) {
            throw new RuntimeException(dir.getAbsolutePath() + " must be a directory");
        }

        return dir;
    }

    /**
     * Takes a name from FilePaths for a file not yet in the save directory. Like getCurrentFile it
     * is synchronized, so calls on one updater do not interleave. It throws if the chosen file
     * already exists, since writing there would replace a saved reply.
     */
    protected synchronized File getNextAvailableFile() {

        File dir = getSaveDir();
        String nextFileName = FilePaths.getNextAvailableFilename(dir, SAVE_FILE_KEYWORD) + SAVE_FILE_EXT;
        File nextFile = new File(dir, nextFileName);
        if (nextFile.exists()) {
            throw new RuntimeException(nextFile.getAbsolutePath() + " should not exist just yet");
        }

        return nextFile;
    }

    /**
     * Picks the current saved JSON as the FilePaths suffix minus one, clamped to at least 1. A
     * returned suffix of 3 gives params_2.json, and 0 or 1 gives params_1.json.
     */
    protected synchronized File getCurrentFile() {

        File dir = getSaveDir();
        int nextAvailableSuffix = FilePaths.getNextAvailableFilenameSuffix(dir, SAVE_FILE_KEYWORD) - 1;

        // ensure that it is at least the default
        if (nextAvailableSuffix < 1) {
            nextAvailableSuffix = 1;
        }

        String defaultFileName = SAVE_FILE_KEYWORD + "_" + nextAvailableSuffix + SAVE_FILE_EXT;
        File defaultFile = new File(dir, defaultFileName);
        // When that file is missing, the bundled asset is copied there first, so a first run
        // starts from the backup values. Null is returned if the copy produced no file.
        if (!defaultFile.exists()) {
            // lazy write
            FilePaths.copyAssetToFile("asset://" + BACKUP_ASSET_PATH, defaultFile);
            if (!defaultFile.exists()) {
                defaultFile = null;
            }
        }

        return defaultFile;
    }

    /**
     * Returns the primary JSON text: the trimmed server reply when non-empty, otherwise the
     * current saved file's text, otherwise null. newFile is chosen before the download so the
     * reply can be written straight into it.
     */
    protected String getUpdatedJsonString() {

        String jsonString = null;
        String newJsonString = null;

        // get current JSON
        File currentFile = getCurrentFile();
        // get where to save the new JSON
        File newFile = getNextAvailableFile();

        InputStream is = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        HttpURLConnection urlConnection = null;
        // Stays true unless every step up to the optional save completes. Any IOException,
        // including an HTTP error raised by getInputStream, jumps to the fallback below.
        boolean failure = true;

        try {

            // get previous JSON string
            if (currentFile != null) {
                fis = new FileInputStream(currentFile);
                jsonString = IOUtils.toString(fis);

                // just in case...
                if (!TextUtils.isEmpty(jsonString)) {
                    jsonString = jsonString.trim();
                }
            }

            // get the new JSON string
            // - from the server
            URL url = new URL(DEFAULT_UPDATE_URL);
            urlConnection = (HttpURLConnection) url.openConnection();

            is = urlConnection.getInputStream();
            newJsonString = IOUtils.toString(is, "UTF-8");

            if (!TextUtils.isEmpty(newJsonString)) {
                newJsonString = newJsonString.trim();
            }

            if (!TextUtils.isEmpty(newJsonString)) {

                boolean needToSave = true;
                // An identical reply is not written again, so a new numbered file appears only
                // when the server's JSON differs from the current one. With no current text, the
                // reply is always saved.
                if (!TextUtils.isEmpty(jsonString) && jsonString.compareTo(newJsonString) == 0) {
                    needToSave = false;
                }

                if (needToSave) {
                    // - save the new string to a file
                    fos = new FileOutputStream(newFile);
                    IOUtils.write(newJsonString, fos, "UTF-8");
                }
            }

            // - send for processing
            failure = false;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
            if (urlConnection != null) urlConnection.disconnect();
        }

        // fall back to the current JSON, also when the server sent nothing
        if (failure || TextUtils.isEmpty(newJsonString)) {
            // The reserved file is removed, so a failed or empty fetch leaves no numbered file
            // behind. On success the reply is returned whether or not it was saved.
            newFile.delete();
            newJsonString = jsonString;
        }

        return newJsonString;
    }

    /**
     * Reads the bundled asset text in full, and returns null when opening or reading it fails.
     */
    protected String getBackupJsonString() {

        InputStream is = null;
        String jsonString = null;

        try {
            is = AppKeys.getAssetManager().open(BACKUP_ASSET_PATH);
            jsonString = IOUtils.toString(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }

        return jsonString;
    }

    /**
     * Looks param up in primary, which is skipped when null, and then in backup. A missing or
     * unreadable primary value falls through silently. A key absent from backup throws
     * RuntimeException, so every key doInBackground reads must exist in the bundled JSON.
     */
    int getParameterInt(String param, JSONObject primary, JSONObject backup) {

        int value = 0;
        boolean inPrimary = false;

        if (primary != null) {
            try {
                value = primary.getInt(param);
                inPrimary = true;
            } catch (JSONException e) {
                // no action
            }
        }

        if (!inPrimary) {
            try {
                value = backup.getInt(param);
                // no problem
            } catch (JSONException e) {
                throw new RuntimeException("Could not find " + param + " in backup");
            }
        }

        return value;
    }

    /**
     * Same lookup order and failure rule as getParameterInt, for double values.
     */
    double getParameterDouble(String param, JSONObject primary, JSONObject backup) {

        double value = 0;
        boolean inPrimary = false;

        if (primary != null) {
            try {
                value = primary.getDouble(param);
                inPrimary = true;
            } catch (JSONException e) {
                // no action
            }
        }

        if (!inPrimary) {
            try {
                value = backup.getDouble(param);
                // no problem
            } catch (JSONException e) {
                throw new RuntimeException("Could not find " + param + " in backup");
            }
        }

        return value;
    }

    /**
     * Reads the first four entries of a JSON array as floats, e.g. [0.1, 0.2, 0.3, 0.4]; extra
     * entries are ignored. A primary array shorter than four counts as missing, and the backup
     * then overwrites all four slots.
     */
    float[] getParameterCoord(String param, JSONObject primary, JSONObject backup) {

        float[] value = new float[4];
        boolean inPrimary = false;

        if (primary != null) {
            try {
                JSONArray json = primary.getJSONArray(param);

                value[0] = (float) json.getDouble(0);
                value[1] = (float) json.getDouble(1);
                value[2] = (float) json.getDouble(2);
                value[3] = (float) json.getDouble(3);

                inPrimary = true;
            } catch (JSONException e) {
                // no action
            }
        }

        if (!inPrimary) {
            try {
                JSONArray json = backup.getJSONArray(param);

                value[0] = (float) json.getDouble(0);
                value[1] = (float) json.getDouble(1);
                value[2] = (float) json.getDouble(2);
                value[3] = (float) json.getDouble(3);
            } catch (JSONException e) {
                throw new RuntimeException("Could not find " + param + " in backup");
            }
        }

        return value;
    }

    /**
     * Fills every slot of the array from primary-then-backup lookups, or returns null when
     * DETECTOR_ENABLED is not 1.
     */
    @Override
    protected float[] doInBackground() {

        float[] parameters = new float[MFHairDetectionParams.MFHDP_SIZE];
        JSONObject onlinePrimary = null;
        JSONObject onlineBackup;
        String onlinePrimaryString;

        String backupString = getBackupJsonString();

        // The backup must parse; failing that, a RuntimeException ends the task, as a key missing
        // from the backup does later.
        try {
            onlineBackup = new JSONObject(backupString);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to load backup JSON object");
        }

        // onlinePrimary is still null at this point, so ONLINE_UPDATE always comes from the
        // bundled JSON, and 0 skips the network entirely.
        int updateOnline = getParameterInt("ONLINE_UPDATE", onlinePrimary, onlineBackup);

        if (updateOnline == 0) {
            onlinePrimaryString = null;
        } else {
            onlinePrimaryString = getUpdatedJsonString();
        }

        // A parse failure, or the null string when updating is off, leaves onlinePrimary null, so
        // every later lookup reads only the backup.
        try {
            onlinePrimary = new JSONObject(onlinePrimaryString);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        int detectorEnabled;

        // Read after the primary is parsed, so server JSON can switch detection off; any value
        // other than 1 yields null.
        detectorEnabled = getParameterInt("DETECTOR_ENABLED", onlinePrimary, onlineBackup);

        if (detectorEnabled != 1) {

            parameters = null;

        } else {

            float value;
            float[] strip;

            //
            //HISTSIZE
            value = (float) getParameterDouble("HISTSIZE", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_HISTSIZE] = value;

            //HAIRFILL
            value = (float) getParameterDouble("HAIRFILLTRESH", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_HAIRFILLTHRESH] = value;

            //HAIRFALL
            value = (float) getParameterDouble("HAIRFALLTRESH", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_HAIRFALLTHRESH] = value;

            //SKINGRAD
            value = (float) getParameterDouble("SKINGRAD", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_SKINGRAD] = value;

            //SKINDIFF
            value = (float) getParameterDouble("SKINDIFF", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_SKINDIFF] = value;

            //BANGTRESH
            value = (float) getParameterDouble("BANGTRESH", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_BANGTHRESH] = value;

            //NORMCLEAN
            value = (float) getParameterDouble("NORMCLEAN", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_NORMCLEAN] = value;

            //MAXCLEAN
            value = (float) getParameterDouble("MAXCLEAN", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_MAXCLEAN] = value;

            //LIFTCOEF
            value = (float) getParameterDouble("LIFTCOEF", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_LIFTCOEF] = value;

            //BOUNDARYTRESH
            value = (float) getParameterDouble("BOUNDARYTRESH", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_BOUNDARYTHRESH] = value;

            // DETECTLEVEL
            value = (float) getParameterDouble("DETECTIONLEVEL", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_DETECTIONLEVEL] = value;

            // TOPSTRIP_NOBANGS
            strip = getParameterCoord("TOPSTRIP_NOBANG", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_NOBANG_0] = strip[0];
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_NOBANG_1] = strip[1];
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_NOBANG_2] = strip[2];
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_NOBANG_3] = strip[3];

            // TOPSTRIP_BANGS
            strip = getParameterCoord("TOPSTRIP_BANG", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_BANG_0] = strip[0];
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_BANG_1] = strip[1];
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_BANG_2] = strip[2];
            parameters[MFHairDetectionParams.MFHDP_TOPSTRIP_BANG_3] = strip[3];

            //left strip
            strip = getParameterCoord("LEFTSTRIP", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_LEFTSTRIP_0] = strip[0];
            parameters[MFHairDetectionParams.MFHDP_LEFTSTRIP_1] = strip[1];
            parameters[MFHairDetectionParams.MFHDP_LEFTSTRIP_2] = strip[2];
            parameters[MFHairDetectionParams.MFHDP_LEFTSTRIP_3] = strip[3];

            //right strip
            strip = getParameterCoord("RIGHTSTRIP", onlinePrimary, onlineBackup);
            parameters[MFHairDetectionParams.MFHDP_RIGHTSTRIP_0] = strip[0];
            parameters[MFHairDetectionParams.MFHDP_RIGHTSTRIP_1] = strip[1];
            parameters[MFHairDetectionParams.MFHDP_RIGHTSTRIP_2] = strip[2];
            parameters[MFHairDetectionParams.MFHDP_RIGHTSTRIP_3] = strip[3];
        }

        return parameters;
    }

    @Override
    protected void onPostExecute(float[] result) {
        // Passes the array, which may be null, to the listener if one is set.
        if (mRetrieveListener != null) {
            mRetrieveListener.onParameterRetrieved(this, result);
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports null, so a listener handles it the same way as a disabled detector.
        if (mRetrieveListener != null) {
            mRetrieveListener.onParameterRetrieved(this, null);
        }
    }
}
