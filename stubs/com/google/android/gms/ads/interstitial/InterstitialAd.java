// Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service that is not rebuilt here).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    /** There is no ad server to ask, so every load fails and no ad is ever handed out. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Fails before returning, where the SDK reports its result later.
        callback.onAdFailedToLoad(new LoadAdError("No ad server: ad unit " + adUnitId + " cannot be loaded"));
    }

    public abstract void show(Activity activity);
}
