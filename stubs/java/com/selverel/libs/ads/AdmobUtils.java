// Stand-in for the ad library wrapper (the ad SDK is not served here): no ad is loaded, the
// banner's place is hidden, and the interstitial shows nothing.
package com.selverel.libs.ads;

import android.app.Activity;
import android.view.View;

public class AdmobUtils {
    public static boolean disableTesting = false;

    public static void setupBannerAd(Activity activity, int adViewId) {
        View ad = activity.findViewById(adViewId);
        if (ad != null) {
            ad.setVisibility(View.GONE);
        }
    }

    public static AdmobInterstitialAd setupInterstitial(Activity activity) {
        return new AdmobInterstitialAd();
    }
}
