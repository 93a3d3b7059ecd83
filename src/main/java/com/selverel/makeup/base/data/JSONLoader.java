/*
 * Static helpers that move JSON text between the sync server, app assets, local files and item
 * counts. getJSONStringFor fetches one sync endpoint's response, getNumberOfJsonObjects counts the
 * entries of that response's top-level array, and the file and asset readers and saveJsonStrToFile
 * handle local copies. I/O and parse failures print a stack trace and come back as null, zero or
 * false instead of an exception.
 */
package com.selverel.makeup.base.data;

import android.util.Log;

import com.selverel.utils.AppKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class JSONLoader {

	/**
	 * Base URL for sync requests; the selverel.mainServer system property overrides the built-in
	 * default.
	 */
	public static final String mainServer = System.getProperty("selverel.mainServer", "http://db.server.example/databaseServer");

    private static final String TAG = JSONLoader.class.getSimpleName();

	public static String getJSONStringFor(String type, int token) {
		// ItemManager passes 0 to fetch the full list and its stored current token to fetch only
		// changes; negatives are refused.
		if (token < 0) {
			throw new RuntimeException("Token out of bound: " + token);
		}

		String urlStr = mainServer;
		urlStr += "/" + type + "?token=";
		// Only these three endpoint names are accepted, and any other type throws before a
		// connection is opened; for example, type syncLooks with token 3 requests
		// <server>/syncLooks?token=3.
		String[] list = {"syncProducts", "syncHairstyles", "syncLooks" };

		boolean isFound = false;
		for (int i=0; i<list.length; i++) {
			if (list[i].equals(type)) {
				isFound = true;
				break;
			}
		}

		if (!isFound) {
			throw new RuntimeException("Type not supported: " + type);
		} 

		urlStr += token;
		String strJSON = null;
		InputStream is = null;

		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			is = urlConnection.getInputStream();
			strJSON = IOUtils.toString(is, "UTF-8");
			// Surrounding whitespace is trimmed so it never reaches the JSON parser or the saved
			// file.
			strJSON = strJSON.trim();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		// Stays null when the URL is malformed or the request fails, which updateFromServer treats
		// as a failed update.
		return strJSON;
	}

	public static int getNumberOfJsonObjects(String jsonStr) {
		int numChanges = 0;
		/* Parse JSONString */
		if (jsonStr == null || jsonStr.length() == 0) return numChanges;

		try {
			// A top-level array is expected: "[{},{}]" counts 2, while an object or malformed text
			// throws JSONException and leaves the count at 0.
			JSONArray jArray = new JSONArray(jsonStr);
			numChanges += jArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return numChanges;
	}

	public static String getJsonStringFromFile(File jsonFile) {
		/* Make sure there is a file */
		String str = null;
		if (jsonFile == null) { 
			Log.e(TAG, "JSON file is null");
			return str;
		}
		// A missing path or a directory returns null without opening a stream.
		if (!jsonFile.isFile()) {
			Log.e(TAG, "Not a file: " + jsonFile.getAbsolutePath());
			return str;
		}
		
		InputStream is = null;
		try { 
	        is = new FileInputStream(jsonFile);
	        str = IOUtils.toString(is, "UTF-8");
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
			IOUtils.closeQuietly(is);
        }
	    
		return str;
	}

	public static String getJsonStringFromAsset(String jsonAssetPath) {
        if (jsonAssetPath == null || jsonAssetPath.length() == 0) {
			Log.e(TAG, "JSON asset path is empty.");
			return null;
		}
		if (jsonAssetPath.startsWith("asset://")) {
			jsonAssetPath = jsonAssetPath.substring("asset://".length());
		}

		String jsonStr = null;
		InputStream in = null;
		try {
			in = AppKeys.getAssetManager().open(jsonAssetPath);
			jsonStr = IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			jsonStr = null;
		} finally {
			IOUtils.closeQuietly(in);
		}
		return jsonStr;
	}

	public static boolean saveJsonStrToFile(String strJson, File dst) {
		boolean success = false;
		OutputStream out = null;
		try {
			// Opening truncates any existing dst, so its old content is gone even if the write
			// then fails.
			out = new FileOutputStream(dst);
			IOUtils.write(strJson, out, "UTF-8");
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} catch (NullPointerException e) { 
			e.printStackTrace();
			success = false;
		} finally {
			IOUtils.closeQuietly(out);
		}
		Log.d(TAG, "Saved jason string to file? " + success + " " + dst.getName());
		return success;
	}
}
