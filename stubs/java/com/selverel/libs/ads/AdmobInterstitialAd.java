// Stand-in for a full-screen ad of the ad SDK (not served here): showing it does nothing.
package com.selverel.libs.ads;

import android.util.Log;

public class AdmobInterstitialAd {

    public void showInterstitial() {
        Log.d("AdmobInterstitialAd", "No ad to show");
    }
}
