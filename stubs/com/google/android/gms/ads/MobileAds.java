// Stand-in for the Google Mobile Ads SDK's MobileAds (an ad service that is not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** There is no ad server to start: the listener hears at once that initialization is done. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The SDK calls this later, once its own start-up ends.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
