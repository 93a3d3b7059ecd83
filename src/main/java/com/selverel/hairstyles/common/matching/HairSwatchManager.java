/*
 * Supplies the swatch list for a hairstyle from three tiers, checked in order. The first tier is
 * an in-memory map keyed by hairstyle id. The second is a text file in a private app directory,
 * holding one line per swatch. The third generates the list from the hairstyle's front and alpha
 * images and writes it to that file. setHairstyleManager must be called before any swatches are
 * generated, because generation reads the image directory from it. Lists are sorted into
 * descending order before they are cached in memory.
 */
package com.selverel.hairstyles.common.matching;

import android.content.Context;
import android.graphics.Bitmap;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.makeup.base.data.HairstylesManager;
import com.selverel.utils.FilePaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class HairSwatchManager {

    public static final String TAG = HairSwatchManager.class.getSimpleName();

    /**
     * Single shared instance, created lazily by the synchronized getInstance.
     */
    private static HairSwatchManager mManager;
    private HairstylesManager mHairstylesManager;

    public static final String CACHE_DIR = "hair_swatch";
    public static final String CACHE_EXT = "txt";

    /**
     * Maps a hairstyle id to a sorted copy of its swatch list.
     */
    private TreeMap<Integer, List<SwatchInfoHolder>> mCache = new TreeMap<Integer, List<SwatchInfoHolder>>();

    public static synchronized HairSwatchManager getInstance() {
        if (mManager == null) {
            mManager = new HairSwatchManager();
        }
        return mManager;
    }

    public void setHairstyleManager(HairstylesManager manager) {
        mHairstylesManager = manager;
    }

    private HairSwatchManager() {

    }

    public List<SwatchInfoHolder> getHairstyleSwatches(HairstylesData hairstylesData) {
        List<SwatchInfoHolder> list;

        // Get from memory
        if (mCache.get(hairstylesData.HairStyleId) != null) {
            // A memory hit returns the cached list itself, so a caller that modifies it changes
            // what later calls receive.
            list = mCache.get(hairstylesData.HairStyleId);
        } else {
            // Get from cache
            File swatchFile = getHairstylesSwatchFile(hairstylesData.HairStyleId);
            // null here means no cache file exists or it could not be read, and the swatches are
            // generated again.
            list = getSwatchFromFile(swatchFile);

            // Generate new  if cannot get from cache
            if (list == null) {
                // Generate the info from image
                list = generateSwatchData(hairstylesData);
                // Store the info to file
                boolean stored = storeSwatch(swatchFile, list);
                // Remove file if storing process failed
                if (!stored) swatchFile.delete();
            }

            // Do some manipulations
            // Sorted before the copy is put in memory, so memory hits are in descending order too.
            Collections.sort(list);
            // Sorting by SwatchInfoHolder's natural order and then reversing gives descending
            // order.
            Collections.reverse(list);
            // On a miss, the caller keeps list and memory keeps a copy, so only later hits share
            // one object.
            mCache.put(hairstylesData.HairStyleId, new ArrayList<SwatchInfoHolder>(list));
        }

        return list;
    }

    private List<SwatchInfoHolder> generateSwatchData(HairstylesData hairstylesData) {
        List<SwatchInfoHolder> swatches = null;

        String front = hairstylesData.front;
        String alpha = hairstylesData.alpha;

        // Both images are read from the "images" folder under the hairstyle manager's load
        // directory.
        String frontPath = mHairstylesManager.getLoadDetails().getFromDirectoryPath() + "/images/" + front;
        String alphaPath = mHairstylesManager.getLoadDetails().getFromDirectoryPath() + "/images/" + alpha;

        Bitmap faceBmp = BitmapUtils.easyDecode(frontPath, Bitmap.Config.ARGB_8888, true);
        Bitmap maskBmp = BitmapUtils.easyDecode(alphaPath, Bitmap.Config.ARGB_8888);

        // Get hair swatches
        swatches = MatchingUtils.getHairSwatches(maskBmp, faceBmp, false);

        return swatches;
    }

    /**
     * Writes one toFileString line per swatch and returns true once every line has been written
     * without an IOException; exceptions are printed, not thrown.
     */
    private static boolean storeSwatch(File storingFile, List<SwatchInfoHolder> swatches) {
        boolean result = false;
        OutputStream fileOutput = null;
        BufferedWriter bufferOutput = null;
        try {
            fileOutput = new FileOutputStream(storingFile);
            bufferOutput = new BufferedWriter(new OutputStreamWriter(fileOutput));
            for (SwatchInfoHolder swatchInfo : swatches) {
                bufferOutput.write(swatchInfo.toFileString());
                bufferOutput.newLine();
            }
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the writer first flushes its buffered text into the file stream; both closes
            // ignore errors.
            IOUtils.closeQuietly(bufferOutput);
            IOUtils.closeQuietly(fileOutput);
        }
        return result;
    }

    /**
     * Returns null when the file is missing or a read fails. An empty file yields an empty list
     * rather than null, so it counts as a cache hit.
     */
    private static List<SwatchInfoHolder> getSwatchFromFile(File storingFile) {
        List<SwatchInfoHolder> result = null;
        if (storingFile == null || !storingFile.exists()) return result;
        // From here on the result is null only if reading fails.
        result = new ArrayList<SwatchInfoHolder>();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(storingFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String swatchText = null;
            while ((swatchText = br.readLine()) != null) {
                // Each line is parsed back by the SwatchInfoHolder string constructor, the
                // counterpart of the toFileString lines written in storeSwatch.
                SwatchInfoHolder swatchInfo = new SwatchInfoHolder(swatchText);
                result.add(swatchInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return result;
    }

    private File getHairstylesSwatchFile(int id) {
        // The file name is the id's decimal text with the CACHE_EXT extension.
        String fileName = FilePaths.setExtension(Integer.toString(id), CACHE_EXT);
        // getDir creates the directory if needed; the exists check is a second guard.
        File swatchDir = FilePaths.getContext().getDir(CACHE_DIR, Context.MODE_PRIVATE);
        if (!swatchDir.exists()) swatchDir.mkdirs();
        File swatchFile = new File(swatchDir, fileName);
        return swatchFile;
    }

    /**
     * Uses the same id-based file name as the swatch cache, but inside a separate "debug"
     * directory.
     */
    public File getHairstyleComparisonFile(int id) {
        String fileName = FilePaths.setExtension(Integer.toString(id), CACHE_EXT);
        File debugDir = FilePaths.getContext().getDir("debug", Context.MODE_PRIVATE);
        if (!debugDir.exists()) debugDir.mkdirs();
        File debugFile = new File(debugDir, fileName);
        return debugFile;
    }
}
