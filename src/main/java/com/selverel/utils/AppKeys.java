package com.selverel.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import org.acra.ACRA;

/**
 * The application context and the per-app keys (analytics, ads, store).
 */
public class AppKeys {

    public enum AppStore {
        Google,
        SlideME,
    }

    private static Context context;
    private static AppKeys shared;

    public String flurryId;
    public String[] admobBannerIds;
    public String[] admobInterstitialIds;
    public AppStore appStore = AppStore.Google;

    /**
     * Called first in Application.onCreate: records the application as the global context, then
     * starts crash reporting.
     */
    public static void initACRA(Application app) {
        context = app;
        ACRA.init(app);
    }

    public static Context getContext() {
        return context;
    }

    public static AssetManager getAssetManager() {
        return context.getAssets();
    }

    public static synchronized AppKeys getShared() {
        if (shared == null) shared = new AppKeys();
        return shared;
    }

    public static String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
