// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (an ad service that is not rebuilt here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
