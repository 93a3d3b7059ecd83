/*
 * Application base that loads the native libraries when the class loads, then in onCreate wires
 * crash reporting, the event callback and analytics keys, logs the asset root and publishes a weak
 * reference to itself. Model metadata is parsed lazily from a plist asset into static arrays, and
 * run hands ModelPickerActivity an adapter over the model file names built from them.
 */
package com.selverel.hairstyles.common;

import android.content.Context;
import android.util.Log;

import com.selverel.data.Model;
import com.selverel.hairstyles.common.libs.billing.SkuDetails;
import com.selverel.libs.activities.Config;
import com.selverel.libs.activities.ModelPickerActivity;
import com.selverel.libs.adapter.AssetImageAdapter;
import com.selverel.libs.data.PListParser;
import com.selverel.libs.flurry.Flurry;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.MultiplexRunnable;

import greendroid.app.GDApplication;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.acra.annotation.ReportsCrashes;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;

@ReportsCrashes(formKey = "")
public class Application extends GDApplication implements MultiplexRunnable
{
	private final static String TAG = Application.class.getSimpleName();
	
	/**
	 * Runs once when the class is initialized, before any instance exists; gnustl_shared is the
	 * NDK shared C++ runtime, which has to be loaded before libraries that depend on it.
	 */
	static
	{
		JNIHelper.smartLoadLibrary("gnustl_shared");
        JNIHelper.smartLoadLibrary("selverel");
	}

	/**
	 * Default store: every query and purchase reports false to its callback at once on the calling
	 * thread, and getSkuDetails returns null.
	 */
	public static class AppStore
	{
		public interface Runnable
		{
			void run(boolean b);
		}
		
		public void queryDetails(Runnable runnable)
		{
			runnable.run(false);			
		}
		
		public void purchase(String skuId, Runnable runnable)
		{
			runnable.run(false);
		}
		
		public boolean hasPurchased(String skuId)
		{
			return false;
		}

		public List<SkuDetails> getSkuDetails() { return null; }
		
		public void onResume() {}
	}
	public static AppStore appStore;
	public static WeakReference<Application> self;
	
	/**
	 * self is only set near the end of onCreate, so calling this earlier throws a
	 * NullPointerException; afterwards it returns null only if the application object has been
	 * collected.
	 */
	public static Application getSelf() 
	{ 
		return self.get();
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		AppKeys.initACRA(this);
		Config.setOnEventRunnable(this);

		AppKeys.getShared().flurryId = "YOUR_FLURRY_API_KEY";
		AppKeys.getShared().admobBannerIds = new String[]{"YOUR_ADMOB_BANNER_ID"};
		AppKeys.getShared().admobInterstitialIds = new String[]{"YOUR_ADMOB_INTERSTITIAL_ID"};
		
		Flurry.init(AppKeys.getShared().flurryId);
		
		{
			String[] fileNames = null;
			try 
			{
				fileNames = getAssets().list("/");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			Log.d(TAG, "getCanonicalName = "+getClass().getCanonicalName());
			Log.d(TAG, "getName = "+getClass().getName());
			Log.d(TAG, "getSimpleName = "+getClass().getSimpleName());
			for(String f : fileNames)
			{
				Log.d(TAG, "["+f+"]");
			}
		}
		self = new WeakReference<Application>(this);
		ThreadUtils.asyncTaskFix();
	}

	public static Model[] publicModels=null;
	public static String[] modelNames=null;
	
	/**
	 * The first call parses the models and caches their file names; later calls return the cached
	 * array, in plist order.
	 */
	public String[] getAssetModels()
	{
		if(modelNames!=null)
			return modelNames;
		loadModels();
		String[] names=new String[publicModels.length];
		for(int i=0;i<publicModels.length;++i)
			names[i]=publicModels[i].fileName;
		modelNames=names;
		return modelNames;
	}
		
	@Override 
	public Object run(Object caller, int code)
	{
		// Only the adapter request from ModelPickerActivity is answered; every other caller or
		// code gets null.
		if(caller instanceof ModelPickerActivity)
			if( code==ModelPickerActivity.EVENT_GET_ADAPTER )
				return new AssetImageAdapter(this, getAssetModels());
		return null;
	}

	 public void loadModels()
	{
		if(publicModels==null)
		{
			Context ctx=this.getApplicationContext();
			InputStream stream;
			try
			{
				stream = ctx.getAssets().open("libs/models/info.plist");
			}
			catch (IOException e)
			{
				// A missing models asset is fatal, unlike a failed asset listing in onCreate.
				throw new RuntimeException("could not open models/info.plist");
			}
			Node plist=PListParser.parse(stream);
			IOUtils.closeQuietly(stream);
		
			ArrayList<Object> list = PListParser.simplifyRecursive(plist);
			//normal non keyed list
			publicModels=new Model[list.size()];
			// Each top-level entry must itself be a list; any other type fails the cast with a
			// ClassCastException.
			for(int i=0;i<list.size();++i)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Object> value = (ArrayList<Object>)list.get(i);
				publicModels[i]=new Model();
				publicModels[i].readFrom(value);
			}
		}
	}
}
