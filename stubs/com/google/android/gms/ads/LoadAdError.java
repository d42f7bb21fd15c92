// Stand-in for the Google Mobile Ads SDK's LoadAdError (an ad service that is not rebuilt here).
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    /**
     * Keeps no code, domain or cause.
     */
    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
