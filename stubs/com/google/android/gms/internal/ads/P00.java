// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// the value that holds O00's two strings.
package com.google.android.gms.internal.ads;

public final class P00 {
    final String a;
    final String b;

    P00(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
