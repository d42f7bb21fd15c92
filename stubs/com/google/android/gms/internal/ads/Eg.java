// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// a native ad listener type that II holds.
package com.google.android.gms.internal.ads;

public interface Eg {
}
