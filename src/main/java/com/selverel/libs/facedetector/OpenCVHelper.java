/*
 * Copies a bundled asset into the app-private asset_export directory and returns the copy's
 * absolute path, or null on failure. A file already there under the same base name is reused
 * without copying again.
 */
package com.selverel.libs.facedetector;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@Keep
public class OpenCVHelper  {

	static final String TAG = OpenCVHelper.class.getSimpleName();

	void proguardKeepClass() {
	};

	public static String exportAsset(String asset) {
		if (asset.startsWith("asset://")) {
			asset = asset.substring("asset://".length());
		}

		Context context = AppKeys.getContext();
		File dir = context.getDir("asset_export", Context.MODE_PRIVATE);
		String fileName = FilePaths.getBaseName(asset);

		File outputFile = new File(dir, fileName);

		boolean result = false;

		if (outputFile.exists() && outputFile.isFile()) {
			result = true;
		} else {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = AppKeys.getAssetManager().open(asset, 0);

				os = new FileOutputStream(outputFile);

				IOUtils.copy(is, os);

				// It is important to flush the output stream.
				// Otherwise, the copy might not be finished.
				is.close();
				os.close();

				result = true;

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
		}

		if (result) {
			return outputFile.getAbsolutePath();
		}

		// On failure any partly written copy is deleted, so the next call retries instead of
		// reusing it.
		outputFile.delete();

		Log.e(TAG, "Failed to export asset " + outputFile.getAbsolutePath());

		return null;
	}
}
