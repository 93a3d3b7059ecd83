package com.selverel.makeup.base.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selverel.math.NumberUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;
import com.selverel.utils.Timer;

import java.io.File;

public abstract class ItemManager {

	private static final String TAG = ItemManager.class.getSimpleName();

	int mDirectoryId;
	int mCurrentToken;
	LoadThread mLoadThread;
	UpdateThread mUpdateThread;
	CheckForUpdateThread mCheckThread;
	LoadDetails mLoadDetails;
	UpdateDetails mUpdateDetails;

	public ItemManager() {
		SharedPreferences pref = getPreference();
		mDirectoryId = pref.getInt(getPreferenceKeyForDirectoryId(), -1);
	}

	public LoadDetails getLoadDetails() {
		if (mLoadDetails == null)
			mLoadDetails = new LoadDetails();
		return mLoadDetails;
	}

	public UpdateDetails getUpdateDetails() {
		if (mUpdateDetails == null)
			mUpdateDetails = new UpdateDetails();
		return mUpdateDetails;
	}

	public void loadData() {
		/* Read local assets or data file if have one */
		mLoadThread = new LoadThread();
		mLoadThread.start();
	}

	public void checkForUpdate() {
		/** First checks whether to update. If yes, fetch data from server. */
		if (!shouldUpdate()) {
			Log.d(TAG, "Will not update.");
			return;
		}

		/* Get number of updates and the updated JSON from the server. */
		mCheckThread = new CheckForUpdateThread();
		mCheckThread.start();
	}

	public void updateData() {
		mUpdateThread = new UpdateThread();
		mUpdateThread.start();
	}

	/**
	 * @return True if resources directory exists, is of non-zero size, and has a json file. False otherwise.
	 */
	protected boolean checkResourcesReady() {
		File curDir = getCurrentDirectory();
		if (curDir == null)
			return false;

		String[] files = curDir.list();
		if (files == null || files.length == 0)
			return false;

		boolean json = new File(curDir, getJSONFileName()).isFile();
		if (json) return true;
		else return false;
	}

	/** Records the current directory id together with a new update time. */
	public void postponeUpdate() {
		recordUpdate(mDirectoryId);
	}

	protected void recordUpdate(int newDirId) {
		long time = System.currentTimeMillis();
		SharedPreferences.Editor edit = getPreference().edit();
		edit.putInt(getPreferenceKeyForDirectoryId(), newDirId);
		edit.putLong(getPreferenceKeyForLastUpdated(), time);
		edit.commit();
	}

	protected abstract String getDirectoryName();
	protected abstract String getJSONFileName();
	protected abstract String getUrlSyncName();

	protected SharedPreferences getPreference() {
		Context context = AppKeys.getContext();
		return context.getSharedPreferences("database", Context.MODE_PRIVATE);
	}

	public String getPreferenceKeyForDirectoryId() {
		return getDirectoryName()+"_"+"id";
	}

	public String getPreferenceKeyForLastUpdated() {
		return getDirectoryName()+"_"+"update";
	}

	public File getDirectory(int directoryId) {
		File rootDir = getItemDirectory();
		
		if (rootDir == null) return null;

		File dir = new File(rootDir, Integer.toString(directoryId));
		if (!dir.exists()) dir.mkdir();
		if (!dir.isDirectory()) {
			Log.e(TAG, "Not a directory: " + dir.getPath());
			dir = null;
		}
		return dir;
	}

	public File getCurrentDirectory() {
		return (mDirectoryId < 0) ? null : getDirectory(mDirectoryId);
	}
	
	public File getItemDirectory() {
		File rootDir = getRootDirectory();
		
		if (rootDir == null) return null;

		File itemDir = new File(rootDir, getDirectoryName());
		if (!itemDir.exists()) itemDir.mkdir();
		if (!itemDir.isDirectory()) {
			Log.e(TAG, "Not a directory: " + itemDir.getPath());
			itemDir = null;
		}
		return itemDir;
	}

	public File getRootDirectory() {
		/* The "database" directory inside the app's external files directory */
		java.io.File externalDir = AppKeys.getContext().getExternalFilesDir(null);
		if (externalDir == null) {
			/* External storage is not available. */
			Log.e(TAG, "External storage unavailable.");
			return null;
		} else {
			File dataDirectory = new File(externalDir, "database");
			if (!dataDirectory.exists()) {
				dataDirectory.mkdir();
			}
			if (!dataDirectory.isDirectory()) {
				Log.e(TAG, "Not a directory: " + dataDirectory.getPath());
				dataDirectory = null;
			}
			return dataDirectory;
		}
	}

	protected int getCurrentToken() {
		return mCurrentToken;
	}

	protected void setCurrentToken(int token) {
		mCurrentToken = token;
	}

	protected abstract void onLoadFinished(boolean interrupted);

	public abstract boolean loadDataFromJSONStr(String jasonStr);

	public int getNumberOfUpdates() {
		return getUpdateDetails().getNumChanges();
	}

	/**
	 * @return Updated JSON string.
	 */
	public String getUpdatedJsonStr() {
		return getUpdateDetails().getJSONString();
	}

	protected abstract void onUpdateFinished(boolean success, int directoryId, boolean interrupted);

	protected abstract void onCheckForUpdateFinished(int numUpdates, boolean interrupted);

	/* Specified asset has been copied to resources folder */
	protected abstract void onResourcesCopiedOver(boolean assetCopied, boolean interrupted);

	/* Decide whether to check item update online. */
	protected abstract boolean shouldUpdate();

	protected abstract String getAssetDirectoryPath();
	
	protected File copyAssetsToResources() {
		Timer t = new Timer();
		
		boolean success = true;
		/* Create resources directory */
		File targetDir = getDirectory(mDirectoryId + 1);
		if (targetDir == null) success = false;

		/* Delete directory contents */
		if (success) success = FilePaths.deleteDirContents(targetDir);

		/* Copy asset files to local storage */
		if (success) {
			String sourcePath = getAssetDirectoryPath();
			success = FilePaths.copyAssetDirToDir(sourcePath, targetDir);
		}

		if (!success) targetDir = null;
		
		Log.d(TAG, "Finished copying asset to resources. Success? "
				+ success + " It took " + t.seconds() + " seconds.");
		
		return targetDir;
	}

	/* Copy current resources to resources + 1 directory */
	protected File copyCurrentResourcesToNextResources() {
		File itemDir = getItemDirectory();
		File curDir = getCurrentDirectory();
		
		if (itemDir == null || curDir == null) return null;
		
		Timer t = new Timer();
		
		File dstDir = null;
		boolean success = true;
		
		/* Create resources directory */
		dstDir = new File(itemDir, Integer.toString(mDirectoryId + 1));
		if (!dstDir.exists()) dstDir.mkdir();
		if (!dstDir.isDirectory()) success = false;
		
		/* Delete directory contents */
		if (success) success = FilePaths.deleteDirContents(dstDir);
		/* Copy dir contents*/
		if (success) success = FilePaths.copyDirToDir(curDir, dstDir);
		if (!success) dstDir = null;
		
		Log.d(TAG, "Finished copying resources to resources. Success? "
				+ success + " It took " + t.seconds() + " seconds.");
		
		return dstDir;
	}

	class CheckForUpdateThread extends Thread {
		public void run() {
			getUpdateDetails().query();
			onCheckForUpdateFinished(getNumberOfUpdates(), isInterrupted());
		}
	}

	class UpdateThread extends Thread {
		/* Copy resources content to resources plus 1 folder, update with server */
		public void run() {
			Timer t = new Timer();
			boolean success = false;
			Log.d(TAG, "Update started");

			File curDir = null;
			if (getLoadDetails().isResourcesReady()) {
				curDir = copyCurrentResourcesToNextResources();
			} else {
				curDir = copyAssetsToResources();
			}
			onResourcesCopiedOver(curDir != null, isInterrupted());

			if (curDir != null && curDir.isDirectory() && !isInterrupted()) {
				success = updateFromServer(curDir);
			}

			if (isInterrupted()) {
				Log.d(TAG, "Update interupted. Success? "
						+ success + " It took: " + t.seconds() + " seconds.");
			} else {
				Log.d(TAG, "Update finished. Success? "
						+ success + " It took: " + t.seconds() + " seconds.");
			}
			onUpdateFinished(success, mDirectoryId + 1, isInterrupted());
		}
	}
	
	class LoadThread extends Thread {
		public void run() {
			getLoadDetails().load();
			loadDataFromJSONStr(mLoadDetails.getJsonStr());

			/* Delete any previous items downloaded that is not the current directory */
			File rootDir = getItemDirectory();
			File curDir = getCurrentDirectory();
			
			if (rootDir != null) {
				File[] fileList = rootDir.listFiles();
				if (fileList != null && fileList.length > 0) {
					for (File f : fileList) {
						if (curDir != null && curDir.equals(f)) continue;
						if (!f.isDirectory()) continue;
						if (!NumberUtils.isInteger(f.getName())) continue;

						String path = f.getPath();
						FilePaths.deleteDir(f);
						Log.d(TAG, "Deleted: " + path);
					}
				}
			}

			onLoadFinished(isInterrupted());
		}
	}
	
	protected boolean updateFromServer(File dstDir) {
		/* Fetches the full item list from the server and writes it to the JSON file in dstDir */

		boolean noError = false;
		Timer t = new Timer();

		if (dstDir != null && dstDir.isDirectory()) {
			noError = true;
		} else {
			return false;
		}

		if (noError) {
			String jsonStr = JSONLoader.getJSONStringFor(getUrlSyncName(), 0);
			File dst = new File(dstDir, getJSONFileName());
			// null: the server could not be reached
			noError = jsonStr != null && JSONLoader.saveJsonStrToFile(jsonStr, dst);
		}

		Log.d(TAG, "Finished updating from server. Success? "
				+ noError + " It took " + t.seconds() + " seconds.");
		return noError;
	}
	
	/** Kill all threads */
	public void stopAllThreads() {
		if (mLoadThread != null) mLoadThread.interrupt(); 
		if (mCheckThread != null) mCheckThread.interrupt();
		if (mUpdateThread != null) mUpdateThread.interrupt();
		
		mLoadThread = null;
		mCheckThread = null;
		mUpdateThread = null;
		Log.d(TAG, "Interrupted all threads.");
	}
	
	public class LoadDetails {
		private String mJsonStr;
		private String mFromDirPath;
		private boolean mResReady;
		
		public LoadDetails() {
			reset();
		}
		
		public void load() {
			reset();
			Log.d(TAG, "Loading. Directory id: " + mDirectoryId);
						
			/* Assume json file takes precedence */
			if (checkResourcesReady()) {
				File curDir = getCurrentDirectory();
				if (curDir != null) {
					File srcFile = new File(curDir, getJSONFileName()); 
					mJsonStr = JSONLoader.getJsonStringFromFile(srcFile);
					mResReady = true;
					mFromDirPath = curDir.getAbsolutePath();
				}				
			} 
			
			if (mJsonStr == null || mJsonStr.length() == 0) { 
				String jsonAssetPath = getAssetDirectoryPath() + "/" + getJSONFileName();
				mJsonStr = JSONLoader.getJsonStringFromAsset(jsonAssetPath);
				mResReady = false;
				mFromDirPath = getAssetDirectoryPath();
				if (!mFromDirPath.startsWith("asset://"))
					mFromDirPath = "asset://" + mFromDirPath;
			} 
			
			/* Remove last "/" if present */
			if (mFromDirPath.endsWith("/")) {
				mFromDirPath = mFromDirPath.substring(0, mFromDirPath.length()-1);
			}
			Log.d(TAG, "Loaded from: " + mFromDirPath);
		}
		
		private void reset() {
			mJsonStr = null;
			mFromDirPath = null;
			mResReady = false;
		}
		
		/** Returns the json string and clears it. Loads again if no string is held. */
		public String getJsonStr() {
			if (mJsonStr == null) load();
			String str = mJsonStr;
			mJsonStr = null;
			return str;
		}
		
		public boolean isResourcesReady() { return mResReady; }
		
		/** Path without a trailing '/'; asset paths carry the 'asset://' prefix */
		public String getFromDirectoryPath() { return mFromDirPath; }
	}
	
	public class UpdateDetails {
		
		int mNumChanges;
		String mJsonStr;
		
		void query() {
			mNumChanges = 0;
			mJsonStr = JSONLoader.getJSONStringFor(getUrlSyncName(), getCurrentToken());
			mNumChanges += JSONLoader.getNumberOfJsonObjects(mJsonStr);
		}
		
		/** Returns JSON string. Does query if no result yet. */
		public String getJSONString() {
			if (mJsonStr == null) query();
			return mJsonStr;
		}
		
		/** Do query if no result yet then return numChanges */
		public int getNumChanges() {
			if (mJsonStr == null) query();
			return mNumChanges;
		}
		
		public void reset() {
			mJsonStr = null;
			mNumChanges = 0;
		}
	}

}
