// Stand-in for the Google Mobile Ads SDK's InitializationStatus (an ad service that is not rebuilt here).
package com.google.android.gms.ads.initialization;

/**
 * Gives no adapter statuses.
 */
public class InitializationStatus {
}
